/*
 * Picks the feed entries to update: packages absent from the installed map are skipped.
 */
package ru.jalnerio.store.domain

import ru.jalnerio.store.data.FeedApp

object UpdatePlanner {

    /**
     * The feed entries that have a newer build than what is installed.
     *
     * `versionCode` on the device is compared against the feed's
     * `versionCode`, not `versionName`.
     */
    fun updates(feed: List<FeedApp>, installed: Map<String, Pair<Int, String>>): List<FeedApp> =
        feed.filter { app ->
            val current = installed[app.packageName] ?: return@filter false
            // Strictly lower only, so a code of 42 installed against a feed code of 42 yields no
            // update.
            current.first < app.versionCode
        }
}
