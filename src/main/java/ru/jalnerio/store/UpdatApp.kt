package ru.jalnerio.store

import android.app.Application
import ru.jalnerio.store.data.Api
import ru.jalnerio.store.data.TokenStore

/**
 * The application owns the few things worth creating once: the token store and
 * the api client.
 */
class UpdatApp : Application() {
    lateinit var tokens: TokenStore
        private set

    lateinit var api: Api
        private set

    /**
     * The application is created before any activity, so both fields are set before MainActivity
     * reads them.
     */
    override fun onCreate() {
        super.onCreate()
        tokens = TokenStore(this)
        // The system property "updat.origin" points the app at another store server.
        api = Api(origin = System.getProperty("updat.origin") ?: "https://appstore.example", tokens = tokens)
    }
}
