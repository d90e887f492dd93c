/*
 * Checks the settings screen and background updates. It covers the two switches and their effect
 * on the unique periodic work updat-periodic, the one-off checks tagged updat-once, and signing
 * out. UpdateWorker is also run directly through TestListenableWorkerBuilder, and its returned
 * Result is compared.
 */
package ru.jalnerio.store

import android.app.DownloadManager
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.jalnerio.store.work.UpdateWorker

class SettingsTest : AppTest() {
    private val work get() = WorkManager.getInstance(app)
    /**
     * single() fails the test unless the unique name holds exactly one work info.
     */
    private fun periodic() = work.getWorkInfosForUniqueWork("updat-periodic").get().single()
    private fun checks() = work.getWorkInfosByTag("updat-once").get()

    @Test
    fun settingsKeepTheSwitchesAndScheduleTheChecks() {
        val activity = signedInScreen()
        activity.tap("Настройки")
        assertTrue(activity.texts().containsAll(listOf("tester@example.com", "Обновлять автоматически", "Только по Wi-Fi")))
        // Turning auto-update off cancels the periodic work, so it is still listed but reads
        // CANCELLED.
        activity.toggle(0)
        assertFalse(app.tokens.autoUpdate)
        assertEquals(WorkInfo.State.CANCELLED, periodic().state)
        activity.toggle(0)
        // With both switches on, the periodic work is enqueued again and requires an UNMETERED
        // network.
        activity.toggle(1)
        assertTrue(app.tokens.autoUpdate && app.tokens.wifiOnly)
        assertEquals(WorkInfo.State.ENQUEUED, periodic().state)
        assertEquals(NetworkType.UNMETERED, periodic().constraints.requiredNetworkType)
        // Counts against what the start already queued, so the tap must add exactly one updat-once
        // work.
        val before = checks().size
        activity.tap("Проверить обновления")
        assertEquals(before + 1, checks().size)
        assertTrue("Приглашения" in activity.texts())
    }

    @Test
    fun signOutRevokesAndForgetsTheTokenAndStopsTheChecks() {
        val activity = signedInScreen()
        val token = app.tokens.token()
        activity.tap("Настройки")
        activity.tap("Выйти")
        waitUntil { "Войти через Яндекс" in activity.texts() }
        assertNull(app.tokens.token())
        assertEquals(WorkInfo.State.CANCELLED, periodic().state)
        // Calls the server directly with the old token. A 401 shows the sign-out revoked it there,
        // not only on the phone.
        val account = URL("${server.origin}/api/v1/device/account").openConnection() as HttpURLConnection
        account.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, account.responseCode)
    }

    /**
     * doWork is called outside WorkManager, so no constraints or retry policy apply, and the
     * Result is exactly what the worker returns.
     */
    private fun runCheck(): Result = TestListenableWorkerBuilder.from(app, UpdateWorker::class.java).build().doWork()

    @Test
    fun theBackgroundCheckQueuesUpdatesOfInstalledAppsOnly() {
        signInBefore()
        app.tokens.wifiOnly = true
        // Budget at 5 is older than the feed's 7, while atlas at 3 matches the feed, so only
        // Budget should be queued.
        installOnPhone("ru.example.budget", 5, "5")
        installOnPhone("ru.example.atlas", 3, "3")
        assertEquals(Result.success(), runCheck())
        val queued = queued()
        assertEquals("ru.example.budget", (queued.values.single() as String).lines().first())
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(queued.keys.single().toLong())
        // Because wifiOnly is set, the queued download must not be allowed on metered networks.
        assertFalse(shadowOf(request).allowedOverMetered)
    }

    @Test
    fun theBackgroundCheckDoesNothingSignedOutAndRetriesWhenTheServerFails() {
        installOnPhone("ru.example.budget", 5, "5")
        // Signed out, the worker queues nothing yet still returns success.
        assertEquals(Result.success(), runCheck())
        assertTrue(queued().isEmpty())
        signInBefore()
        // The feed's 500 makes the worker ask WorkManager to retry.
        withFeed("stubs/missing.json") { assertEquals(Result.retry(), runCheck()) }
    }

    @Test
    fun theSignedInStartQueuesACheckOnlyWithAutoUpdateOn() {
        signedInScreen()
        assertEquals(1, checks().size)
        work.pruneWork()
        app.tokens.autoUpdate = false
        launch()
        settle()
        assertEquals(1, checks().size)
    }

    @Test
    fun resumingShowsAnAppInstalledMeanwhile() {
        signInBefore()
        val controller = launch()
        waitUntil { "atlas" in controller.get().texts() }
        // Installed while the activity is showing, so only the resume can make the row show the
        // new version.
        installOnPhone("ru.example.atlas", 3, "3")
        controller.pause().resume()
        waitUntil { "Установлено 3" in controller.get().texts() }
    }
}
