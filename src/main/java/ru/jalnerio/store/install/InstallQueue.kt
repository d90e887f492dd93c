/*
 * Persists per-download install records in private shared preferences, keyed by the download id as
 * a decimal string. remember has to be called with the id from enqueue before the completion
 * broadcast arrives, and take then reads each record at most once.
 */
package ru.jalnerio.store.install

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import ru.jalnerio.store.data.FeedApp

/**
 * Remembers what each in-flight download is for.
 *
 * The mapping from DownloadManager id to package, version code, checksum and
 * label is written when the download is enqueued and read when it completes.
 */
class InstallQueue(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("downloads", Context.MODE_PRIVATE)

    /**
     * The value is package name, version code, checksum and name joined by newlines, in the order
     * take reads them.
     */
    fun remember(downloadId: Long, app: FeedApp) {
        prefs.edit()
            .putString(
                downloadId.toString(),
                listOf(app.packageName, app.versionCode.toString(), app.sha256, app.name)
                    .joinToString("\n"),
            )
            .apply()
    }

    /** Returns and forgets the record. */
    fun take(downloadId: Long): Pending? {
        val raw = prefs.getString(downloadId.toString(), null) ?: return null
        // The entry is removed before parsing, so a malformed record is also cleared rather than
        // retried.
        prefs.edit().remove(downloadId.toString()).apply()
        val parts = raw.split("\n")
        // Fewer than four newline-separated parts means the record cannot be parsed, so it is
        // dropped.
        if (parts.size < 4) {
            Log.w(TAG, "broken download record for $downloadId")
            return null
        }
        return Pending(
            packageName = parts[0],
            versionCode = parts[1].toIntOrNull() ?: 0,
            sha256 = parts[2],
            label = parts[3],
        )
    }

    data class Pending(
        val packageName: String,
        val versionCode: Int,
        val sha256: String,
        val label: String,
    )

    companion object {
        private const val TAG = "Updat"
    }
}
