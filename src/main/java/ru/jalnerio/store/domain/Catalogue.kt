/*
 * Lists the catalogue by sorting feed entries case-insensitively by name and pairing each with its
 * installed version code and name, or nulls.
 */
package ru.jalnerio.store.domain

import ru.jalnerio.store.data.FeedApp

object Catalogue {

    fun rows(feed: List<FeedApp>, installed: Map<String, Pair<Int, String>>): List<CatalogueRow> =
        feed
            .sortedBy { it.name.lowercase() }
            .map { app ->
                val info = installed[app.packageName]
                CatalogueRow(app, info?.first, info?.second)
            }
}
