// Stand-in for androidx lifecycle's view model provider types that
// app.viewmodel.ViewModelFetcher uses.
package androidx.lifecycle

import app.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * An object here, while androidx's ViewModelProvider is a class with get.
 */
object ViewModelProvider {
    /** The creation extras key under which a view model's store key is passed. */
    @JvmField
    val VIEW_MODEL_KEY: CreationExtras.Key = object : CreationExtras.Key {}

    /** The factory that creates view models. */
    interface Factory {
        fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T
    }

    /** A factory that is told when a stored view model is handed out again. */
    abstract class OnRequeryFactory {
        abstract fun onRequery(viewModel: ViewModel)
    }
}
