package ru.jalnerio.store.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Stages an APK into a [PackageInstaller] session and commits it. The result comes back through
 * [InstallResultReceiver].
 */
class Installer(private val context: Context) {

    /**
     * Stages [apk] for [packageName] and commits the session. The outcome is reported via
     * [InstallResultReceiver], carrying [label] (the app's display name).
     */
    fun install(apk: File, packageName: String, label: String) {
        // The session is asynchronous: this method returns after commit, before the install
        // finishes.
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(packageName)
            // Declaring the size lets the installer check free space before any bytes are written.
            setSize(apk.length())
            // Skip the confirmation prompt where the system allows it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            // Ask to become the update owner of the package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                setRequestUpdateOwnership(true)
            }
        }

        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session ->
            try {
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out) }
                    // Flushes the staged bytes to disk before commit reads them.
                    session.fsync(out)
                }
            } catch (e: Exception) {
                // A session that can't be staged is dropped, so it doesn't hold space.
                session.abandon()
                throw e
            }

            val intent = Intent(context, InstallResultReceiver::class.java)
                .setAction(InstallResultReceiver.ACTION)
                .putExtra(InstallResultReceiver.EXTRA_APK_PATH, apk.absolutePath)
                .putExtra(InstallResultReceiver.EXTRA_LABEL, label)
            // On API 31+ the PendingIntent must be mutable so the installer can add its status
            // extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using the session id as the request code keeps one PendingIntent per session, so
            // FLAG_UPDATE_CURRENT cannot overwrite another pending install's extras.
            val statusPi = PendingIntent.getBroadcast(context, sessionId, intent, flags)

            Log.i(TAG, "installing $packageName, session $sessionId")
            session.commit(statusPi.intentSender)
        }
    }

    companion object {
        const val TAG = "Updat"
    }
}
