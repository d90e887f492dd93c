/*
 * Wraps DownloadManager for APK downloads and their later checks. The target path is derived only
 * from package name and version code, so the completion receiver can recompute it without storing
 * it. Once the download finishes, statusOf reports how it ended and sha256 hashes the file for
 * comparison with the feed's checksum.
 */
package ru.jalnerio.store.install

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest

/** APKs go to an `apk` folder under the app-specific external files directory. */
class Downloader(private val context: Context) {

    private val manager get() = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** Download [url] to a deterministic local path. */
    fun enqueue(title: String, url: String, packageName: String, versionCode: Int, wifiOnly: Boolean): Long {
        // An older file at the same path is deleted first, so a leftover from an earlier attempt
        // cannot pass as this download.
        val target = fileFor(packageName, versionCode).apply { delete() }
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .setMimeType(APK_MIME)
            .setDestinationUri(Uri.fromFile(target))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverMetered(!wifiOnly)
            .setAllowedOverRoaming(!wifiOnly)
        // The returned id is what completion broadcasts carry back.
        return manager.enqueue(request)
    }

    /** Deterministic because the completion receiver has to rebuild the path. */
    fun fileFor(packageName: String, versionCode: Int): File {
        // mkdirs creates the apk folder on first use and is harmless when it already exists.
        val dir = File(context.getExternalFilesDir(null), "apk").apply { mkdirs() }
        // For example, package a.b at version code 7 maps to a.b-7.apk.
        return File(dir, "$packageName-$versionCode.apk")
    }

    fun statusOf(downloadId: Long): Int =
        manager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) DownloadManager.STATUS_FAILED
            else cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        }

    companion object {
        const val APK_MIME = "application/vnd.android.package-archive"

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream, which ends the loop.
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Lowercase hex, two characters per byte, 64 characters in all; the comparison is
            // exact, so stored checksums must use the same form.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
