// Stand-in, under the short name that the app/smsotp files use, for the type of a class
// (part of the Expo host stand-in's type descriptors).
package R8

class o_2(val jClass: Class<*>, val isMarkedNullable: Boolean = false)
