// Stand-ins, under the short names that SmsOtpModule uses, for the Expo host's lazily typed
// argument converters (part of the Expo host stand-in).
package Z7

class d_2(val jClass: Class<*>, val kotlinType: () -> R8.o_2)

object h_2 {
    fun a(type: R8.o_2): Class<*> = type.jClass
}

object g_2 {
    fun c(type: R8.o_2): d_2 = d_2(type.jClass) { type }
}
