/*
 * Base class for the Robolectric tests of the app. Before the class runs, it installs the keystore
 * provider and publishes a StoreServer's loopback origin as updat.origin. Before each test, it
 * gives WorkManager a synchronous test setup, which it closes afterwards. Tests sign in as the
 * server's tester by taking the same redirect and code exchange the app uses, then launch
 * MainActivity. They drive the Compose screen through its unmerged semantics tree: texts() reads
 * it, tap() and toggle() fire click actions, and waitUntil() and settle() turn the main looper so
 * posted work and frames run. The server lives in the companion, so all the tests share one, and
 * withFeed swaps its feed for a while.
 */
package ru.jalnerio.store

import android.app.Activity
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.jalnerio.store.data.TokenStore
import ru.jalnerio.store.stubs.AndroidKeyStore
import ru.jalnerio.store.stubs.StoreServer
import ru.jalnerio.store.work.UpdateWorker

/**
 * What every test shares: the phone's parts that Robolectric lacks (the keystore stand-in,
 * WorkManager's test initialisation), the store stand-in that the app's origin points at, and
 * reading and tapping the Compose screen through its semantics.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp") // tall enough for every row of the feed
abstract class AppTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running. The cast fails if that application is not UpdatApp.
     */
    val app: UpdatApp get() = RuntimeEnvironment.getApplication() as UpdatApp

    @Before
    fun startWorkManager() {
        // With SynchronousExecutor, WorkManager does its work on the calling thread. So what a
        // test enqueues is recorded before the next line reads it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /**
     * Closes the test WorkManager's database after each test, before the next test initialises a
     * new one.
     */
    @After
    fun stopWorkManager() = WorkManagerTestInitHelper.closeWorkDatabase()

    /** Plays the browser on the sign-in page: follows it to the `updat://auth` link it redirects to. */
    fun follow(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }

    /** Signs in at the store stand-in, as a returning user did before this start (the periodic check included). */
    fun signInBefore() {
        val verifier = app.tokens.newVerifier()
        // Does what the app's sign-in does, without a browser. The URL carries the challenge of a
        // new verifier, the redirect's code follows code=, and the exchange proves the code with
        // the verifier itself.
        val code = follow(app.api.signInUrl("Test phone", TokenStore.challengeOf(verifier))).substringAfter("code=")
        val paired = app.api.exchange(code, verifier)
        // Saving the token and scheduling the periodic check with the stored switches leaves the
        // same state a finished sign-in leaves.
        app.tokens.saveToken(paired.token, paired.tester.email)
        UpdateWorker.schedule(app, app.tokens.autoUpdate, app.tokens.wifiOnly)
    }

    fun signedInScreen(): MainActivity {
        signInBefore()
        // atlas is a row of the default feed, so seeing it means the feed has loaded and been
        // drawn.
        return launch().get().also { activity -> waitUntil { "atlas" in activity.texts() } }
    }

    /** Plays the phone's package manager: [pkg] is installed at this version. */
    fun installOnPhone(pkg: String, versionCode: Long, versionName: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            // The rows compare this with the feed's version. Budget at 5 against the feed's 7
            // offers "Обновить до 2.0", while Budget at 7 shows "Установлено 2.0".
            longVersionCode = versionCode
            this.versionName = versionName
        })

    /** Runs [block] while the store stand-in serves its feed from [file] (a missing one answers 500). */
    fun withFeed(file: String, block: () -> Unit) {
        server.feedFile = File(file)
        try {
            block()
        } finally {
            server.feedFile = File("stubs/feed.json")
        }
    }

    /** The downloads InstallQueue has recorded and not yet taken. */
    fun queued(): Map<String, *> = app.getSharedPreferences("downloads", 0).all

    /**
     * setup() takes the activity through create, start and resume to visible. settle then gives
     * the first frames ten turns of the looper.
     */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }

    /** Runs the main looper, frames included, until [done] holds or ten seconds have passed. */
    fun waitUntil(done: () -> Boolean) {
        // Ten seconds of wall-clock time, counted in nanoseconds.
        val until = System.nanoTime() + 10_000_000_000
        while (!done()) {
            check(System.nanoTime() < until) { "timed out" }
            // The real sleep lets threads other than the main one, such as calls to the server,
            // make progress between looper turns.
            Thread.sleep(10)
            // Each turn advances the main looper's clock by 16 ms, about one frame, and runs
            // whatever falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    /**
     * Ten frame-sized steps, 160 ms of looper time in all, with no condition to wait for.
     */
    fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** The screen's semantics after a frame drawn as the phone's display would (lazy lists measure there). */
    private fun Activity.root(): SemanticsNode {
        // The target bitmap is 1×1 because its pixels are thrown away. The draw is done only for
        // its effect on the Compose tree.
        window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        settle()
        // Depth-first search for the first view that is a Compose root. The !! below fails the
        // test if the window holds none.
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // The unmerged tree keeps each text as its own node. This lets texts() see every string
        // and lets tap climb from a text to a clickable parent that a merged tree would have
        // folded it into.
        return find(window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    /**
     * Pre-order walk: a node comes before its children, and siblings keep their tree order.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** Every text on the screen, in order. */
    fun Activity.texts(): List<String> =
        root().all().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }

    /** Taps the [index]th control that shows [label], or that holds a text showing it. */
    fun Activity.tap(label: String, index: Int = 0) {
        // index counts matching texts in tree order, so a label shown fewer times throws. For
        // example, tap("Открыть", 1) takes the second such button.
        val node = root().all().filter { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }[index]
        // Climbs from the text node, itself included, to the nearest node with an OnClick action,
        // since the action may sit on a parent. first throws if there is none.
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Taps the [index]th switch on the screen. */
    fun Activity.toggle(index: Int) {
        // Switches are found by having a ToggleableState, in tree order. On the settings screen, 0
        // is auto-update and 1 is Wi-Fi only.
        root().all().filter { SemanticsProperties.ToggleableState in it.config }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    companion object {
        /**
         * Lazy, so the port is bound on first use in startHost, and the same server then serves
         * every test.
         */
        val server by lazy { StoreServer() }

        @BeforeClass
        @JvmStatic
        fun startHost() {
            // Installed before any test launches the app, since its encrypted preferences need a
            // provider named AndroidKeyStore. install() adds it only once.
            AndroidKeyStore.install()
            System.setProperty("updat.origin", server.origin)
        }
    }
}
