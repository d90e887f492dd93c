package ru.jalnerio.store.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts [StoreViewModel.refresh] in the given scope.
 */
class StoreRefreshLauncher(
    scopeHolder: CoroutineScope,
    private val storeModel: StoreViewModel,
) {
    private val scope = scopeHolder

    operator fun invoke(): Unit {
        // Returns at once. Each call starts a new refresh, and repeated calls are not merged.
        scope.launch { storeModel.refresh() }
    }
}
