// Stand-ins for the Expo host's argument and return type descriptors, their shared caches and
// lazily typed argument converters, which SmsOtpModule builds (part of the Expo host stand-in).
// The host stand-in does not convert types; these only hold what they are built from.
package expo.modules.kotlin.types

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass
import kotlin.reflect.KType

/**
 * An empty class here; Expo's TypeConverterProvider is an interface that yields a converter for
 * each KType.
 */
class TypeConverterProvider

/** An argument's converter, which asks for the argument's Kotlin type only when it needs it. */
class LazyType(val jClass: Class<*>, val kotlinType: () -> KType)

/** The Kotlin type of a class. */
fun toKType(jClass: Class<*>, isNullable: Boolean, annotations: List<Annotation>?): KType =
    if (isNullable) Reflection.nullableTypeOf(jClass) else Reflection.typeOf(jClass)

fun classOf(type: KType): Class<*> = (type.classifier as KClass<*>).java

fun lazyTypeOf(type: KType): LazyType = LazyType(classOf(type)) { type }

/** An argument's type. */
class ArgumentType(val converter: LazyType, val converters: TypeConverterProvider)

object ArgumentTypeCache {
    private val types = ConcurrentHashMap<Pair<KClass<*>, Boolean>, ArgumentType>()

    fun types(): MutableMap<Pair<KClass<*>, Boolean>, ArgumentType> = types
}

/** A return value's converter. */
class ReturnConverter(val jClass: Class<*>)

object ReturnConverters {
    private val known = ConcurrentHashMap<Class<*>, ReturnConverter>()

    fun find(jClass: Class<*>): ReturnConverter? = known[jClass]

    fun create(jClass: Class<*>, annotations: List<Annotation>?): ReturnConverter =
        known.getOrPut(jClass) { ReturnConverter(jClass) }
}

/** A function's return type. */
class ReturnType(val converter: ReturnConverter)

object ReturnTypeCache {
    private val types = ConcurrentHashMap<Class<*>, ReturnType>()

    fun types(): MutableMap<Class<*>, ReturnType> = types
}
