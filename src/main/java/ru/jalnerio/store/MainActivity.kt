package ru.jalnerio.store

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.jalnerio.store.ui.StoreScreen
import ru.jalnerio.store.ui.StoreViewModel

/**
 * The one activity.
 *
 * The sign-in handshake completes here: the browser hands back
 * `updat://auth?code=…`, and the activity hands that code to the model to
 * complete the sign-in.
 */
class MainActivity : ComponentActivity() {

    /**
     * Lazy, so the model is built only on first use, after the activity is attached and the
     * application is available.
     */
    private val model by lazy { StoreViewModel(application as UpdatApp) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Runs before setContent and refresh, so a cold start from the sign-in link begins the
        // exchange at once.
        handleSignInReturn(intent)

        setContent { StoreScreen(model) }

        lifecycleScope.launch { model.refresh() }
    }

    /**
     * When the activity is already running, the returning link arrives here rather than through
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSignInReturn(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-read what the device holds, since apps may have been installed or
        // removed while the activity was in the background.
        lifecycleScope.launch { model.refreshInstalled() }
    }

    private fun handleSignInReturn(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "updat" || data.host != "auth") return
        val code = data.getQueryParameter("code") ?: return
        lifecycleScope.launch { model.completeSignIn(code) }
    }
}
