/*
 * Renders the list row at a given index as an AppCard, passing the shared view model.
 */
package ru.jalnerio.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.jalnerio.store.domain.CatalogueRow

internal class StoreItemsContent(
    private val items: List<Any?>,
    private val model: StoreViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Requires every rendered item to be a CatalogueRow, or the cast throws.
        AppCard(items[index] as CatalogueRow, model)
    }
}
