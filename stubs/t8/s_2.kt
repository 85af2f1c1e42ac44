// Stand-in, under the short name that SmsOtpModule uses, for the lookup of a class's type with
// its nullability (part of the Expo host stand-in's type descriptors).
package t8

object s_2 {
    fun h(jClass: Class<*>, isNullable: Boolean, annotations: List<Annotation>?): R8.o_2 =
        R8.o_2(jClass, isNullable)
}
