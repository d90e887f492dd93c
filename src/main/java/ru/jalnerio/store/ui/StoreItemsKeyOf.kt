package ru.jalnerio.store.ui

/**
 * Maps a list index to the key of the item at that index.
 */
internal class StoreItemsKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) {
    /**
     * The index must be within items, or this throws IndexOutOfBoundsException.
     */
    operator fun invoke(index: Int): Any? = key(items[index])
}
