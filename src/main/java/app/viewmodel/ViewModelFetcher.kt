/*
 * Returns the view model stored under a key, or creates and stores one. Everything happens under
 * one lock, so concurrent calls for a key share one instance.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

import kotlin.reflect.KClass

import support.SynchronizedObject
import support.ViewModelKeys

class ViewModelFetcher(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val defaultExtras: CreationExtras
) {
    private val lock = SynchronizedObject()

    fun <T : ViewModel> getViewModel(modelClass: KClass<T>, key: String = ViewModelKeys.defaultKey(modelClass)): T {
        synchronized(lock) {
            var viewModel = store.get(key)

            // isInstance is false for null, so a missing key creates a model, and an entry of
            // another class is replaced under the same key.
            return if (modelClass.isInstance(viewModel)) {
                if (factory is ViewModelProvider.OnRequeryFactory) {
                    factory.onRequery(viewModel!!)
                }

                @Suppress("UNCHECKED_CAST")
                viewModel as T
            } else {
                // The defaults are copied, so adding the key never changes defaultExtras.
                val creationExtras = MutableCreationExtras(defaultExtras)
                creationExtras[ViewModelProvider.VIEW_MODEL_KEY] = key

                viewModel = createViewModel(factory, modelClass, creationExtras)
                store.put(key, viewModel)

                viewModel
            }
        }
    }
}
