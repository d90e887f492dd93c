/*
 * Handles the status broadcast of a PackageInstaller session, reading the status, message and
 * optional APK path from its extras. Success deletes the APK. Pending user action starts the
 * installer's confirmation activity. A declined prompt is only logged and keeps the file. Any
 * other status logs and deletes it. A missing status extra is read as STATUS_FAILURE.
 */
package ru.jalnerio.store.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Receives the outcome of a PackageInstaller session.
 *
 * On [PackageInstaller.STATUS_PENDING_USER_ACTION] the confirmation [Intent]
 * handed back by the installer is launched from here.
 */
class InstallResultReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Action for the result broadcast.
         */
        const val ACTION = "ru.jalnerio.store.INSTALL_RESULT"
        const val EXTRA_LABEL = "label"
        /**
         * Absolute path of the APK, carried so the file can be deleted once the session ends.
         */
        const val EXTRA_APK_PATH = "apk_path"
        private const val TAG = "Updat"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        val apkPath = intent.getStringExtra(EXTRA_APK_PATH)?.let(::File)

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "installed ${intent.getStringExtra(EXTRA_LABEL)}")
                apkPath?.delete()
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra exists from API 33; older releases use the untyped
                // form.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirm == null) {
                    Log.w(TAG, "pending user action without an intent")
                    return
                }
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                    // activity; a refused launch is logged, not thrown.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { Log.w(TAG, "could not show the install dialog", it) }
            }

            // An aborted session leaves the APK in place.
            PackageInstaller.STATUS_FAILURE_ABORTED -> Log.i(TAG, "install declined: $message")

            else -> {
                Log.w(TAG, "install status $status: $message")
                apkPath?.delete()
            }
        }
    }
}
