package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import kotlin.reflect.KClass

/**
 * Asks the factory for an instance of the class, handing it the creation extras.
 */
internal fun <VM : ViewModel> createViewModel(factory: ViewModelProvider.Factory, modelClass: KClass<VM>, extras: CreationExtras): VM =
    factory.create(modelClass, extras)
