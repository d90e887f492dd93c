/*
 * Serializable record of one app entry in the feed, with a derived flag for entries whose source
 * is exactly "invited".
 */
package ru.jalnerio.store.data

import kotlinx.serialization.Serializable

/**
 * Missing notes or createTime decode to empty strings; every other field must be present.
 */
@Serializable
data class FeedApp(
    val slug: String,
    val name: String,
    val packageName: String,
    val source: String,           // например, "invited"
    val versionCode: Int,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String,
    val notes: String = "",
    val createTime: String = "",
    val downloadUrl: String,
) {
    /**
     * A getter without a backing field, so it is not serialized; any other source value, including
     * different case, gives false.
     */
    val invited: Boolean get() = source == "invited"
}
