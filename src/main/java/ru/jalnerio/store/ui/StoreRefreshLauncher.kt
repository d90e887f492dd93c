/*
 * Provides a no-argument function that starts a store refresh.
 */
package ru.jalnerio.store.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts [StoreViewModel.refresh] in the given scope.
 */
class StoreRefreshLauncher(
    private val scope: CoroutineScope,
    private val storeModel: StoreViewModel,
) {
    operator fun invoke() {
        // Returns without waiting, and each call launches a separate coroutine.
        scope.launch { storeModel.refresh() }
    }
}
