// Stand-in, under the short name that the app/smsotp files use, for the lookup of a class's
// type (part of the Expo host stand-in's type descriptors).
package K8

object F_2 {
    fun l(jClass: Class<*>): R8.o_2 = R8.o_2(jClass)
}
