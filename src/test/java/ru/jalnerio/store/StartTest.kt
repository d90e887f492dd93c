/*
 * Checks which card the first screen shows: the sign-in card with no token, and the catalogue
 * without that card after signInBefore.
 */
package ru.jalnerio.store

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun signedOutShowsTheSignInCard() {
        val texts = launch().get().texts()
        assertTrue(texts.toString(), "Сборки приложений" in texts && "Войти через Яндекс" in texts)
    }

    @Test
    fun signedInShowsTheCatalogue() {
        val activity = signedInScreen()
        assertTrue("Приглашения" in activity.texts() && "Сборки приложений" !in activity.texts())
    }
}
