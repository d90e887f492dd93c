package ru.jalnerio.store.ui

// Default content type for list items: none.
object StoreItemsNullKey {
    /**
     * Returns null for every item, so all items share one content type.
     */
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
