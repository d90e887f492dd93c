/*
 * Maps a list index to the content type of that item.
 */
package ru.jalnerio.store.ui

internal class StoreItemsContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
