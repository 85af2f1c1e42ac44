/*
 * Makes extras writable, with get and set both going through the inherited map. The constructors
 * copy entries, defaulting to Empty.
 */
package app.viewmodel

class MutableCreationExtras : CreationExtras {
    constructor(initialExtras: Map<Key, Any?>) {
        this.extras.putAll(initialExtras)
    }
    @JvmOverloads
    constructor(initialExtras: CreationExtras = CreationExtras.Empty) : this(initialExtras.extras)

    override fun get(key: Key): Any? = extras[key]

    operator fun set(key: Key, t: Any?) {
        extras[key] = t
    }
}
