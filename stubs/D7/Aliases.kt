// Short name, as the shipped build gave it, that the app/smsotp files use for the Expo host
// stand-in's promise (stubs/expo/modules/kotlin/Promise.kt).
package D7

typealias u_2 = expo.modules.kotlin.Promise
