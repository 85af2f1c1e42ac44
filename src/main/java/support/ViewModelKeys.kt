/*
 * Builds the key for view models fetched without one, from a fixed prefix and the class's full
 * Java name.
 */
package support

import kotlin.reflect.KClass

object ViewModelKeys {
    /**
     * The key a view model is stored under when the caller gives none: one per class.
     */
    fun defaultKey(modelClass: KClass<*>): String = "support.ViewModelKeys.DefaultKey:" + modelClass.java.name
}
