// Short names, as the shipped build gave them, that SmsOtpModule uses for the Expo host
// stand-in's module classes (stubs/expo/modules/kotlin/modules).
package P7

typealias c_2 = expo.modules.kotlin.modules.Module
typealias d_2 = expo.modules.kotlin.modules.ModuleDefinitionBuilder
typealias e_2 = expo.modules.kotlin.modules.ModuleDefinitionData
