/*
 * Handles DownloadManager's completion broadcast by consuming the stored record for the download
 * id and rebuilding the APK path from its package and version code. It hands the file to Installer
 * only if the download succeeded, the file exists, and any recorded checksum matches. Any failed
 * check deletes the file.
 */
package ru.jalnerio.store.install

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Fires when DownloadManager has finished writing an APK; verifies the file
 * and its checksum before handing it to the installer.
 */
class DownloadCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (downloadId < 0) return

        // take removes the record, so a repeated broadcast for the same id, or an id this app
        // never recorded, stops here.
        val pending = InstallQueue(context).take(downloadId) ?: return
        val downloader = Downloader(context)
        val file = downloader.fileFor(pending.packageName, pending.versionCode)

        if (downloader.statusOf(downloadId) != DownloadManager.STATUS_SUCCESSFUL || !file.isFile) {
            Log.w(TAG, "download $downloadId of ${pending.packageName} failed")
            file.delete()
            return
        }

        // An empty stored checksum skips verification.
        if (pending.sha256.isNotEmpty() && Downloader.sha256(file) != pending.sha256) {
            Log.w(TAG, "checksum mismatch for ${pending.packageName}")
            file.delete()
            return
        }

        runCatching { Installer(context).install(file, pending.packageName, pending.label) }
            .onFailure { Log.w(TAG, "install of ${pending.packageName} failed", it) }
    }

    companion object {
        private const val TAG = "Updat"
    }
}
