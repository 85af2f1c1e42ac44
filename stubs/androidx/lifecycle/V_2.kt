// Stand-in for androidx lifecycle's view model provider types, under the short names that
// app.viewmodel.ViewModelFetcher uses.
package androidx.lifecycle

import app.viewmodel.CreationExtras
import kotlin.reflect.KClass

object V_2 {
    /** The creation extras key under which a view model's store key is passed. */
    @JvmField
    val c: CreationExtras.Key = object : CreationExtras.Key {}

    /** The factory that creates view models. */
    interface c_2 {
        fun <T : U> create(modelClass: KClass<T>, extras: CreationExtras): T
    }

    /** A factory that is told when a stored view model is handed out again. */
    abstract class e_2 {
        abstract fun d(viewModel: U)
    }
}
