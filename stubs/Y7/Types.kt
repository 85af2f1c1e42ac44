// Stand-ins, under the short names that SmsOtpModule uses, for the Expo host's argument and
// return type descriptors and their shared caches (part of the Expo host stand-in). The host
// stand-in does not convert types; these only hold what they are built from.
package Y7

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** The type converter provider. */
class g0_2

/** An argument's type. */
class b_2(val converter: Z7.d_2, val converters: g0_2)

class c_2 {
    object a_5 {
        private val types = ConcurrentHashMap<Pair<KClass<*>, Boolean>, b_2>()

        fun a(): MutableMap<Pair<KClass<*>, Boolean>, b_2> = types
    }
}

/** A return value's converter. */
class Q_2(val jClass: Class<*>)

object d0_2 {
    private val known = ConcurrentHashMap<Class<*>, Q_2>()

    fun a(jClass: Class<*>): Q_2? = known[jClass]

    fun b(jClass: Class<*>, annotations: List<Annotation>?): Q_2 = known.getOrPut(jClass) { Q_2(jClass) }
}

/** A function's return type. */
class c0_2(val converter: Q_2)

class e0_2 {
    companion object a {
        private val types = ConcurrentHashMap<Class<*>, c0_2>()

        fun a(): MutableMap<Class<*>, c0_2> = types
    }
}
