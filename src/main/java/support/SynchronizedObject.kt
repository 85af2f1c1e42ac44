package support

/**
 * A plain monitor object for synchronized blocks.
 */
open class SynchronizedObject
