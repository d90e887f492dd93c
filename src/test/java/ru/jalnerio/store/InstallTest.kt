/*
 * Drives the install path end to end. A row's button enqueues a DownloadManager request that
 * InstallQueue records. The test then plays the download manager by writing the file and
 * broadcasting the end, and the app verifies the file and hands it to a PackageInstaller session.
 * InstallerSession takes the place of that session so the written bytes and the commit's receiver
 * can be inspected. Later tests send an installer status to that receiver, open installed rows,
 * and follow the install-permission card.
 */
package ru.jalnerio.store

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import ru.jalnerio.store.install.Installer

/** The phone's installer session, played by the test: it keeps what is written and the status receiver of the commit. */
@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Each write goes into a new buffer that replaces the previous one in written. The name,
     * offset and length are ignored.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { written = it }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // The receiver is only kept, never called, so nothing follows a commit until a test sends
        // a status to it, as installResult does.
        committed = statusReceiver
    }

    companion object {
        /**
         * Kept in the companion so the test can read them without reaching the shadow instance
         * Robolectric creates. They outlive a test, hence forgetSessions.
         */
        var written: ByteArrayOutputStream? = null
        var committed: IntentSender? = null
    }
}

/**
 * Every test in this class gets InstallerSession in place of Robolectric's own session shadow.
 */
@Config(shadows = [InstallerSession::class])
class InstallTest : AppTest() {
    /**
     * Robolectric's DownloadManager shadow keeps enqueued requests and downloads nothing, so
     * finish() has to play the download.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Before
    fun forgetSessions() {
        InstallerSession.written = null
        InstallerSession.committed = null
    }

    /** The download the row's button enqueued, as InstallQueue recorded it. */
    private fun lastDownload(): Pair<Long, DownloadManager.Request> {
        // The highest id is taken as the newest request, which relies on the shadow handing out
        // increasing ids.
        val id = queued().keys.maxOf { it.toLong() }
        return id to downloads.getRequest(id)
    }

    /** Plays the download manager: writes [bytes] to the request's destination and broadcasts its end. */
    private fun finish(id: Long, request: DownloadManager.Request, bytes: ByteArray, status: Int) {
        // Writes to the destination the app gave the request, as a real download would.
        File(shadowOf(request).destination.path!!).writeBytes(bytes)
        shadowOf(request).status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // idle() runs the receiver and whatever it posts to the main thread, so the checks that
        // follow see the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Downloads are named package-versionCode.apk under the app's external apk folder. For
     * example, atlas at feed version 3 becomes ru.example.atlas-3.apk.
     */
    private fun apk(name: String) = File(app.getExternalFilesDir(null), "apk/$name")

    @Test
    fun installDownloadsVerifiesAndCommitsTheApk() {
        val activity = signedInScreen()
        activity.tap("Установить")
        assertTrue("Загрузка…" in activity.texts())
        val (id, request) = lastDownload()
        assertEquals(apk("ru.example.atlas-3.apk").path, shadowOf(request).destination.path)
        // Fetches the file the request points at from StoreServer, so its SHA-256 matches the
        // feed's and verification passes.
        val bytes = URL(shadowOf(request).uri.toString()).readBytes()
        finish(id, request, bytes, DownloadManager.STATUS_SUCCESSFUL)
        assertArrayEquals(bytes, InstallerSession.written!!.toByteArray())
        assertEquals("ru.example.atlas", app.packageManager.packageInstaller.allSessions.single().appPackageName)
        // The recorded download is removed once its file has gone to the installer.
        assertTrue(queued().isEmpty())
        // The downloading text may linger briefly after the commit, so two seconds of looper time
        // pass before it must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse("Загрузка…" in activity.texts())
    }

    @Test
    fun updateOffersTheFeedsVersionForAnOlderInstall() {
        // Version 5 is below the feed's 7, so the row offers the update, and the request names the
        // feed's version: ru.example.budget-7.apk.
        installOnPhone("ru.example.budget", 5, "1.9")
        val activity = signedInScreen()
        activity.tap("Обновить до 2.0")
        assertEquals(apk("ru.example.budget-7.apk").path, shadowOf(lastDownload().second).destination.path)
    }

    @Test
    fun aBadChecksumOrAFailedDownloadDeletesTheFileAndInstallsNothing() {
        val activity = signedInScreen()
        activity.tap("Установить")
        val (badId, badRequest) = lastDownload()
        // Bytes that differ from the served file fail the SHA-256 check even though the status
        // reports success, and the file must then be deleted.
        finish(badId, badRequest, "not the served file".toByteArray(), DownloadManager.STATUS_SUCCESSFUL)
        assertFalse(apk("ru.example.atlas-3.apk").exists())

        activity.tap("Установить") // the next row not installed: Budget
        val (failedId, failedRequest) = lastDownload()
        // Here the bytes are right but the status is STATUS_FAILED, so the status alone has to
        // stop the install.
        finish(failedId, failedRequest, URL(shadowOf(failedRequest).uri.toString()).readBytes(), DownloadManager.STATUS_FAILED)
        assertFalse(apk("ru.example.budget-7.apk").exists())

        // A completion for an id the app never enqueued must be ignored.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 999L))
        shadowOf(Looper.getMainLooper()).idle()
        // None of the three broadcasts may reach the installer.
        assertNull(InstallerSession.committed)
    }

    /** Commits an APK through Installer and answers as the phone's installer would. */
    private fun installResult(status: Int, extras: Intent.() -> Unit = {}): File {
        // Any content will do, because InstallerSession only keeps what is written.
        val file = File(app.cacheDir, "some.apk").apply { writeText("apk") }
        Installer(app).install(file, "ru.example.atlas", "atlas")
        // Plays the system: sends the commit's receiver the status, plus any extras, as
        // PackageInstaller does when a session ends.
        InstallerSession.committed!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        return file
    }

    @Test
    fun theInstallResultDeletesTheApkOnSuccessAndFailureAndAsksTheUserWhenPending() {
        assertFalse(installResult(PackageInstaller.STATUS_SUCCESS).exists())
        assertFalse(installResult(PackageInstaller.STATUS_FAILURE).exists())
        // STATUS_FAILURE_ABORTED is the install being cancelled, and the APK is kept for it.
        // Success and other failures delete it.
        assertTrue(installResult(PackageInstaller.STATUS_FAILURE_ABORTED).exists())
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // For a pending user action, the confirmation intent from EXTRA_INTENT must be started,
        // and the file is kept for the install that follows.
        assertTrue(installResult(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }.exists())
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun anInstalledRowOpensItsLaunchIntent() {
        installOnPhone("ru.example.atlas", 3, "0.3")
        val launcher = ComponentName("ru.example.atlas", "ru.example.atlas.Main")
        // A MAIN/LAUNCHER activity gives atlas a launch intent. Budget, installed below, gets
        // none.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        installOnPhone("ru.example.budget", 7, "2.0") // installed, with no launch intent
        val activity = signedInScreen()
        assertTrue(activity.texts().containsAll(listOf("Открыть", "Установлено 0.3", "Установлено 2.0")))
        activity.tap("Открыть")
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        // The second Открыть belongs to Budget, which has no launch intent, so nothing may be
        // started.
        activity.tap("Открыть", 1)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theInstallPermissionCardOpensTheSettingUntilAllowed() {
        signInBefore()
        val controller = launch()
        val activity = controller.get()
        waitUntil { "atlas" in activity.texts() }
        val texts = activity.texts()
        // The index is at least 0, so the card is shown, and it is smaller than Приглашения's, so
        // the card comes above the list's heading.
        assertTrue(texts.indexOf("Разрешите установку приложений") in 0 until texts.indexOf("Приглашения"))
        activity.tap("Разрешить")
        val setting = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals(Uri.parse("package:ru.jalnerio.store"), setting.data)
        // The permission changes without the activity knowing. Pausing and resuming, as when the
        // user returns from the setting, is what must make the card go away.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        waitUntil { "Разрешите установку приложений" !in activity.texts() }
    }
}
