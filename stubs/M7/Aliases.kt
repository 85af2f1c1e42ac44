// Short names, as the shipped build gave them, that SmsOtpModule uses for the Expo host
// stand-in's function components (stubs/expo/modules/kotlin/functions). The value-returning
// ones differ only in their return type, which the stand-in does not convert.
package M7

typealias e_2 = expo.modules.kotlin.functions.AsyncFunctionComponent
typealias f_2 = expo.modules.kotlin.functions.PromiseAsyncFunction
typealias h_2 = expo.modules.kotlin.functions.ValueAsyncFunction
typealias i_2 = expo.modules.kotlin.functions.ValueAsyncFunction
typealias j_2 = expo.modules.kotlin.functions.ValueAsyncFunction
typealias l_2 = expo.modules.kotlin.functions.ValueAsyncFunction
typealias n_2 = expo.modules.kotlin.functions.ValueAsyncFunction
typealias s_2 = expo.modules.kotlin.functions.ValueAsyncFunction
typealias r_2 = expo.modules.kotlin.functions.SyncFunctionComponent
