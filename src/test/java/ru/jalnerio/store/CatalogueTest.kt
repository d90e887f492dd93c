/*
 * Checks the catalogue against the default feed and its variants. It covers how rows are ordered
 * and split between the two lists, the texts shown when a list is empty, how a rejected token and
 * a failing feed are handled, and the account call.
 */
package ru.jalnerio.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogueTest : AppTest() {
    @Test
    fun rowsAreSortedByNameAndSplitIntoTheTwoTabs() {
        val activity = signedInScreen()
        val invited = activity.texts()
        // The order ignores case: lowercase atlas comes before Budget, which a plain code-point
        // sort would reverse ('B' is 66, 'a' is 97).
        assertTrue(invited.toString(), invited.indexOf("atlas") < invited.indexOf("Budget"))
        assertTrue(invited.containsAll(listOf("Версия 2.0 (7)", "0.0 МБ", "Экспорт в CSV")))
        assertFalse("Погода" in invited)
        // Tapping this label swaps the list: the open app Погода appears and the invited rows
        // disappear.
        activity.tap("Можно скачать")
        waitUntil { "Погода" in activity.texts() }
        val public = activity.texts()
        assertTrue(public.toString(), "Погода" in public && "atlas" !in public && "Budget" !in public)
    }

    @Test
    fun emptyTabsShowTheirText() {
        signInBefore()
        withFeed("src/test/resources/empty-feed.json") {
            val activity = launch().get()
            waitUntil { "Пока нет приглашений. Разработчик пришлёт письмо, когда откроет доступ." in activity.texts() }
            activity.tap("Можно скачать")
            assertTrue("Открытых приложений пока нет." in activity.texts())
        }
    }

    @Test
    fun aRejectedTokenSignsOutAndAnotherFailureShowsItsMessage() {
        // StoreServer never issued this token, so every /api/v1/device/ call answers 401, and the
        // app must sign out and forget it.
        app.tokens.saveToken("unknown-token", "old@example.com")
        val signedOut = launch().get()
        waitUntil { "Войти через Яндекс" in signedOut.texts() }
        assertEquals(null, app.tokens.token())

        signInBefore()
        // stubs/missing.json does not exist, so reading it throws in StoreServer, which answers
        // 500. The screen shows the app's message for that failure word for word.
        withFeed("stubs/missing.json") {
            val activity = launch().get()
            waitUntil { "GET /api/v1/device/apps answered 500" in activity.texts() }
        }
    }

    @Test
    fun accountNamesTheSignedInTester() {
        signInBefore()
        val account = app.api.account()
        assertEquals("tester@example.com", account.email)
        assertEquals("Test phone", account.deviceName)
    }
}
