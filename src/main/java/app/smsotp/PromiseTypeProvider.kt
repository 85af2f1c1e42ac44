/*
 * A zero-argument function object that returns Promise's reified KType each time it is invoked.
 */
package app.smsotp

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the promise's Kotlin type, used when building the promise argument converter.
 */
object PromiseTypeProvider : () -> KType {
    override fun invoke(): KType {
        return typeOf<Promise>()
    }
}
