package app.viewmodel

import androidx.lifecycle.U
import androidx.lifecycle.V_2

import kotlin.reflect.KClass

/**
 * Asks the factory for an instance of the class, handing it the creation extras.
 */
internal fun <VM : U> createViewModel(factory: V_2.c_2, modelClass: KClass<VM>, extras: CreationExtras): VM =
    factory.create(modelClass, extras)
