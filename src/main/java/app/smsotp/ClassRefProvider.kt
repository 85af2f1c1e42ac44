package app.smsotp

import expo.modules.kotlin.Promise
import K8.F_2
import R8.o_2

/**
 * Supplies the class reference used when building the promise argument converter.
 */
object ClassRefProvider : () -> o_2 {
    override fun invoke(): o_2 {
        return F_2.l(Promise::class.java)
    }
}
