package app.viewmodel

import androidx.lifecycle.U
import androidx.lifecycle.V_2
import androidx.lifecycle.W_2

import kotlin.reflect.KClass

import support.SynchronizedObject
import support.ViewModelKeys

class ViewModelFetcher(
    private val store: W_2,
    private val factory: V_2.c_2,
    private val defaultExtras: CreationExtras
) {
    private val lock = SynchronizedObject()

    fun <T : U> getViewModel(modelClass: KClass<T>, key: String = ViewModelKeys.defaultKey(modelClass)): T {
        // Lookup, creation and storing all happen under one lock, so concurrent callers of this
        // fetcher with the same key get one instance.
        synchronized(lock) {
            var viewModel = store.b(key)

            // isInstance is false for null too, so a missing entry or one of another class is
            // replaced.
            return if (modelClass.isInstance(viewModel)) {
                if (factory is V_2.e_2) {
                    factory.d(viewModel!!)
                }

                @Suppress("UNCHECKED_CAST")
                viewModel as T
            } else {
                // Works on a copy so defaultExtras never gains the key.
                val creationExtras = MutableCreationExtras(defaultExtras)
                creationExtras[V_2.c] = key

                viewModel = createViewModel(factory, modelClass, creationExtras)
                store.d(key, viewModel)

                viewModel
            }
        }
    }
}
