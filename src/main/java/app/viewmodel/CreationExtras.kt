/*
 * Defines a key-to-value bag read through get by subclasses; equality, hashing and text all come
 * from the shared extras map.
 */
package app.viewmodel

public abstract class CreationExtras {
    internal val extras: MutableMap<Key, Any?> = mutableMapOf()

    public object Empty : CreationExtras() {
        // Empty answers null for every key.
        override fun get(key: Key): Any? = null
    }

    public abstract operator fun get(key: Key): Any?

    override fun equals(other: Any?): Boolean = other is CreationExtras && extras == other.extras

    override fun hashCode(): Int = extras.hashCode()

    override fun toString(): String = "CreationExtras(extras=$extras)"

    public interface Key

    public companion object
}
