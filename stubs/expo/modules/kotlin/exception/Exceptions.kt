// Stand-in for expo-modules-core's exceptions (part of the Expo host stand-in in stubs/expo).
package expo.modules.kotlin.exception

object Exceptions {
    /**
     * Expo's ReactContextLost is a CodedException, not an IllegalStateException.
     */
    class ReactContextLost : IllegalStateException("The React context has been lost")
}
