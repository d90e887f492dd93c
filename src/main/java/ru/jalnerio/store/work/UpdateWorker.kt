package ru.jalnerio.store.work

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import ru.jalnerio.store.UpdatApp
import ru.jalnerio.store.domain.Installed
import ru.jalnerio.store.domain.UpdatePlanner
import ru.jalnerio.store.install.Downloader
import ru.jalnerio.store.install.InstallQueue

/**
 * Background update checker. A periodic request re-checks the feed on a schedule; a one-shot
 * request can be enqueued on demand ("check now"). When newer versions exist, it enqueues the APK
 * downloads through the [Downloader] and records them in the [InstallQueue].
 */
class UpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val app = applicationContext as UpdatApp
        // Success rather than retry, so a signed-out user causes no backoff loop; the next
        // periodic run checks again.
        if (!app.tokens.signedIn()) return Result.success() // nothing to do without a session
        return try {
            val feed = app.api.feed().apps
            val installed = Installed.map(app, feed.map { it.packageName })
            val updates = UpdatePlanner.updates(feed, installed)
            val downloader = Downloader(app)
            val queue = InstallQueue(app)
            updates.forEach { item ->
                val downloadId = downloader.enqueue(
                    title = item.name,
                    url = item.downloadUrl,
                    packageName = item.packageName,
                    versionCode = item.versionCode,
                    wifiOnly = app.tokens.wifiOnly,
                )
                // Keyed by download id so a finished download can be matched to its feed item.
                queue.remember(downloadId, item)
                Log.i("Updat", "queued ${item.packageName} ${item.versionName} (${item.versionCode})")
            }
            Result.success()
        } catch (t: Throwable) {
            Log.w("Updat", "update check failed", t)
            // Any failure, including one partway through the loop, returns retry, so WorkManager
            // reruns the whole check later with backoff.
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC = "updat-periodic"
        private const val ONCE = "updat-once"

        /** Schedule the periodic check, or cancel it when [enabled] is false. */
        fun schedule(context: Context, enabled: Boolean, wifiOnly: Boolean) {
            val wm = WorkManager.getInstance(context)
            if (!enabled) {
                wm.cancelUniqueWork(PERIODIC)
                return
            }
            val request = PeriodicWorkRequestBuilder<UpdateWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // UPDATE applies new constraints, such as a changed wifiOnly, to the existing schedule
            // instead of adding a second periodic job.
            wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        /** One-shot check now (on-demand "check for updates"). */
        fun once(context: Context) {
            // A plain enqueue, so each call adds a separate run. Any connection is enough for the
            // check, but downloads still follow the wifiOnly setting.
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequestBuilder<UpdateWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag(ONCE)
                    .build()
            )
        }
    }
}
