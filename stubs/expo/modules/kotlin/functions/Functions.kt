// Stand-in for expo-modules-core's function components (part of the Expo host stand-in in
// stubs/expo): what a module's Function and AsyncFunction entries hold.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.types.ArgumentType
import expo.modules.kotlin.types.ReturnType

/**
 * The argument types are kept but never used to convert or check arguments, unlike Expo, which
 * converts each JavaScript argument.
 */
abstract class AsyncFunctionComponent(val name: String, val argumentTypes: Array<ArgumentType>) {
    abstract fun call(args: Array<Any?>, promise: Promise)
}

/** An async function whose body is handed the promise and settles it itself. */
class PromiseAsyncFunction(
    name: String,
    argumentTypes: Array<ArgumentType>,
    private val body: (Array<Any>, Promise) -> Unit
) : AsyncFunctionComponent(name, argumentTypes) {
    @Suppress("UNCHECKED_CAST")
    override fun call(args: Array<Any?>, promise: Promise) = body(args as Array<Any>, promise)
}

/** An async function whose body's value resolves the promise (Unit answers null, as in JavaScript). */
class ValueAsyncFunction(
    name: String,
    argumentTypes: Array<ArgumentType>,
    private val body: (Array<Any?>) -> Any?
) : AsyncFunctionComponent(name, argumentTypes) {
    override fun call(args: Array<Any?>, promise: Promise) = promise.resolve(body(args).takeUnless { it is Unit })
}

// The ones for an Int, Boolean, Double, Float or String answer differ only in their return type,
// which the stand-in does not convert.
typealias IntAsyncFunction = ValueAsyncFunction
typealias BoolAsyncFunction = ValueAsyncFunction
typealias DoubleAsyncFunction = ValueAsyncFunction
typealias FloatAsyncFunction = ValueAsyncFunction
typealias StringAsyncFunction = ValueAsyncFunction

class SyncFunctionComponent(
    val name: String,
    val argumentTypes: Array<ArgumentType>,
    val returnType: ReturnType?,
    private val body: (Array<Any>) -> Any?
) {
    @Suppress("UNCHECKED_CAST")
    fun call(args: Array<Any?>): Any? = body(args as Array<Any>).takeUnless { it is Unit }
}
