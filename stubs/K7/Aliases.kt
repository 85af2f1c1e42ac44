// Short names, as the shipped build gave them, that SmsOtpModule uses for the Expo host
// stand-in's events and listeners (stubs/expo/modules/kotlin/events).
package K7

typealias e_2 = expo.modules.kotlin.events.EventName
typealias a_2 = expo.modules.kotlin.events.BasicEventListener
typealias d_2 = expo.modules.kotlin.events.ActivityResultListener
typealias j_2 = expo.modules.kotlin.events.OnActivityResultPayload
