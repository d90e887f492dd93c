package ru.jalnerio.store.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnerio.store.UpdatApp
import ru.jalnerio.store.data.FeedApp
import ru.jalnerio.store.data.TokenStore
import ru.jalnerio.store.data.UnauthorisedException
import ru.jalnerio.store.domain.Catalogue
import ru.jalnerio.store.domain.CatalogueRow
import ru.jalnerio.store.domain.Installed
import ru.jalnerio.store.install.Downloader
import ru.jalnerio.store.install.InstallQueue
import ru.jalnerio.store.work.UpdateWorker

/**
 * State and actions of the store screen: sign in, the catalogue rows, downloads
 * and the update settings.
 */
class StoreViewModel(private val app: UpdatApp) : AndroidViewModel(app) {

    var signedIn by mutableStateOf(app.tokens.signedIn())
        private set

    var email by mutableStateOf(app.tokens.email())
        private set

    /** One row per app in the feed. */
    var rows by mutableStateOf<List<CatalogueRow>>(emptyList())
        private set

    var busy by mutableStateOf(false)
        private set

    /** Message shown to the tester, or null when there is none. */
    var error by mutableStateOf<String?>(null)
        private set

    /** Packages with a download in flight, so a row can show that it is doing something. */
    var downloading by mutableStateOf<Set<String>>(emptySet())
        private set

    var autoUpdate by mutableStateOf(app.tokens.autoUpdate)
        private set

    var wifiOnly by mutableStateOf(app.tokens.wifiOnly)
        private set

    /** The last fetched feed, kept so the rows can be recomputed without fetching again. */
    private var feed: List<FeedApp> = emptyList()

    /** Opens the hosted sign-in page in a Custom Tabs sheet. */
    fun signIn() {
        // The verifier is kept in the token store and only its challenge goes into the URL;
        // completeSignIn reads the verifier back.
        val verifier = app.tokens.newVerifier()
        val url = app.api.signInUrl(deviceName(), TokenStore.challengeOf(verifier))
        val intent = CustomTabsIntent.Builder().build().intent
        intent.data = Uri.parse(url)
        // The application context has no task of its own, so Android refuses to start an activity
        // from it without this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(intent)
    }

    /**
     * Trades the one-time sign-in code for a token, keeps it, then fetches the feed.
     */
    suspend fun completeSignIn(code: String) {
        // Without a stored verifier the code cannot be exchanged, so this fails before any network
        // call.
        val verifier = app.tokens.verifier() ?: return fail("Не удалось войти. Попробуйте ещё раз.")
        busy = true
        try {
            val paired = withContext(Dispatchers.IO) { app.api.exchange(code, verifier) }
            app.tokens.saveToken(paired.token, paired.tester.email)
            // Must be set before refresh(), which returns early while signed out.
            signedIn = true
            email = paired.tester.email
            error = null
            UpdateWorker.schedule(app, app.tokens.autoUpdate, app.tokens.wifiOnly)
            // refresh() catches its own errors, so a failed feed fetch shows its message and does
            // not count as a failed sign-in.
            refresh()
        } catch (e: Exception) {
            fail("Не удалось войти. Попробуйте ещё раз.")
        } finally {
            busy = false
        }
    }

    /** Pull the catalogue and measure it against what is actually on the phone. */
    suspend fun refresh() {
        if (!signedIn) return
        busy = true
        try {
            feed = withContext(Dispatchers.IO) { app.api.feed().apps }
            error = null
            refreshInstalled()
        } catch (e: UnauthorisedException) {
            // A rejected token drops the session instead of showing an error.
            signOutLocally()
        } catch (e: Exception) {
            error = e.message
        } finally {
            busy = false
        }
    }

    /** Recomputes every row from the kept feed and the installed packages. */
    fun refreshInstalled() {
        // Only the packages named in the feed are looked up on the phone.
        rows = Catalogue.rows(feed, Installed.map(app, feed.map { it.packageName }))
        installAllowed = Installed.canInstallPackages(app)
    }

    fun install(row: CatalogueRow) {
        val id = Downloader(app).enqueue(
            row.app.name,
            row.app.downloadUrl,
            row.app.packageName,
            row.app.versionCode,
            false,
        )
        InstallQueue(app).remember(id, row.app)
        // A set, so tapping twice for one package adds nothing and the first timer clears the
        // flag.
        downloading = downloading + row.app.packageName
        // Clear the in-flight flag after a short while.
        viewModelScope.launch {
            // The flag goes after two seconds whether or not the download has finished.
            delay(2000)
            downloading = downloading - row.app.packageName
        }
    }

    fun open(row: CatalogueRow) {
        // Null when the package has no launch intent, and then nothing opens.
        Installed.launchIntent(app, row.app.packageName)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let {
            app.startActivity(it)
        }
    }

    /** Kept as state and re-read with the packages, so the screen follows a permission granted meanwhile. */
    private var installAllowed by mutableStateOf(Installed.canInstallPackages(app))

    fun canInstall(): Boolean = installAllowed

    fun openInstallSettings() {
        app.startActivity(
            Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun toggleAutoUpdate(value: Boolean) {
        autoUpdate = value
        app.tokens.autoUpdate = value
        // The other setting is passed as it stands so rescheduling keeps both.
        UpdateWorker.schedule(app, value, wifiOnly)
    }

    fun toggleWifiOnly(value: Boolean) {
        wifiOnly = value
        app.tokens.wifiOnly = value
        UpdateWorker.schedule(app, autoUpdate, value)
    }

    fun checkNow() = UpdateWorker.once(app)

    /** Queues every available update when auto-update is on; the one-shot check does the work. */
    fun autoUpdateAll() {
        if (autoUpdate) UpdateWorker.once(app)
    }

    fun signOut() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { app.api.logout() }
            signOutLocally()
        }
    }

    private fun signOutLocally() {
        app.tokens.forgetToken()
        // Turns background checks off, since there is no token to use.
        UpdateWorker.schedule(app, false, false)
        signedIn = false
        email = ""
        feed = emptyList()
        rows = emptyList()
    }

    private fun fail(message: String) { error = message }

    /**
     * The trim drops the joining space when either part is empty.
     */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
