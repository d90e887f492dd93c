/*
 * Joins a feed entry with its installed version, if any.
 */
package ru.jalnerio.store.domain

import ru.jalnerio.store.data.FeedApp

/** One feed entry joined with whatever the device already has of it. */
data class CatalogueRow(
    val app: FeedApp,
    val installedVersionCode: Int?,
    val installedVersionName: String?,
) {
    val installed: Boolean get() = installedVersionCode != null
    /**
     * A row is updatable only when the installed code is strictly lower, e.g. 41 against a feed's
     * 42; an equal or higher code is not.
     */
    val updatable: Boolean get() = installedVersionCode != null && installedVersionCode < app.versionCode
}
