package ru.jalnerio.store

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.jalnerio.store.data.TokenStore

class SignInTest : AppTest() {
    private val failed = "Не удалось войти. Попробуйте ещё раз."

    /** Taps "Войти через Яндекс" and returns the page the Custom Tab opens. */
    private fun MainActivity.startSignIn(): Uri {
        tap("Войти через Яндекс")
        val intent = shadowOf(app).nextStartedActivity
        // CustomTabsIntent always puts EXTRA_SESSION, so its presence shows the page opens in a
        // Custom Tab rather than through a plain view intent.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        return intent.data!!
    }

    @Test
    fun signInOpensTheSignInPageWithTheChallengeOfAFreshVerifier() {
        val page = launch().get().startSignIn()
        assertEquals(Uri.parse(server.origin).authority, page.authority)
        assertEquals("/device/start", page.path)
        assertTrue(page.getQueryParameter("name")!!.isNotBlank())
        // challengeOf is the same function signInBefore relies on, so StoreServer's SHA-256 check
        // in the exchange will accept this verifier.
        assertEquals(TokenStore.challengeOf(app.tokens.verifier()!!), page.getQueryParameter("challenge"))
    }

    private fun assertSignedInAsTester(activity: MainActivity) {
        waitUntil { "atlas" in activity.texts() }
        assertTrue(app.tokens.token() != null)
        assertEquals("tester@example.com", app.tokens.email())
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("updat-periodic").get()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.single().state)
    }

    @Test
    fun theReturningLinkFinishesSignInAtAColdStart() {
        // follow plays the browser. The link it returns carries a code the server issued for the
        // verifier the tap stored.
        val link = follow(launch().get().startSignIn().toString())
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        assertSignedInAsTester(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())
    }

    @Test
    fun theReturningLinkFinishesSignInWhileTheActivityRuns() {
        val controller = launch()
        val link = follow(controller.get().startSignIn().toString())
        // newIntent hands the link to the activity that is already running instead of creating
        // another.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertSignedInAsTester(controller.get())
    }

    private fun open(link: String): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun withoutAPendingVerifierOrWithARefusedCodeSignInFails() {
        // No verifier has been made yet, so even a well-formed link has to fail.
        val noVerifier = open("updat://auth?code=abc")
        waitUntil { failed in noVerifier.texts() }
        app.tokens.newVerifier()
        // StoreServer knows no code named unknown, so the exchange answers 400 and sign-in fails.
        val refused = open("updat://auth?code=unknown")
        waitUntil { failed in refused.texts() }
        assertFalse(app.tokens.signedIn())
    }

    @Test
    fun otherLinksAreIgnored() {
        app.tokens.newVerifier()
        // Each link gets one part wrong: the scheme, the host, or the missing code.
        for (link in listOf("https://auth?code=abc", "updat://other?code=abc", "updat://auth")) {
            val activity = open(link)
            // settle rather than waitUntil, because nothing is supposed to happen and so there is
            // no text to wait for.
            settle()
            assertTrue(link, "Войти через Яндекс" in activity.texts() && failed !in activity.texts())
        }
    }
}
