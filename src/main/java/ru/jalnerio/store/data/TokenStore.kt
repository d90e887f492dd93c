package ru.jalnerio.store.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Encrypted persistence for the device [token], the tester's email, and the
 * pairing verifier.
 *
 * EncryptedSharedPreferences keeps the values under a Keystore-backed
 * AES-256-GCM master key.
 */
class TokenStore(context: Context) {

    /**
     * Changing the file name or either scheme leaves previously stored values unreadable, which
     * signs the tester out.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "updat",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** The stored device token, or null when signed out. */
    fun token(): String? = prefs.getString(KEY_TOKEN, null)

    /** True once pairing has produced a device token. */
    fun signedIn(): Boolean = token() != null

    /** Persists a freshly paired device token and the tester's email. */
    fun saveToken(token: String, email: String) =
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_EMAIL, email)
            .remove(KEY_VERIFIER) // the verifier is single-use
            .apply()

    /** Clears the device token and the stored email. */
    fun forgetToken() = prefs.edit().remove(KEY_TOKEN).remove(KEY_EMAIL).apply()

    /** The signed-in tester's email ("" when unknown). */
    fun email(): String = prefs.getString(KEY_EMAIL, "") ?: ""

    /**
     * Generates and stores a fresh PKCE verifier — 32 random bytes, base64url
     * without padding.
     */
    fun newVerifier(): String {
        // 32 random bytes encode to 43 base64url characters, the shortest verifier PKCE accepts,
        // so fewer bytes would produce an invalid verifier.
        val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val verifier = Base64.encodeToString(raw, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // apply() writes to disk in the background, but verifier() sees the new value at once.
        prefs.edit().putString(KEY_VERIFIER, verifier).apply()
        return verifier
    }

    /** The stored PKCE verifier, or null when none is pending. */
    fun verifier(): String? = prefs.getString(KEY_VERIFIER, null)

    /** Auto-update preference; defaults to true. */
    var autoUpdate: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPDATE, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_UPDATE, value).apply()

    /** Wi-Fi-only preference; defaults to false. */
    var wifiOnly: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY, false)
        set(value) = prefs.edit().putBoolean(KEY_WIFI_ONLY, value).apply()

    companion object {
        // These strings are the stored key names, so renaming one strands the value already saved
        // under the old name.
        private const val KEY_TOKEN = "device_token"
        private const val KEY_EMAIL = "email"
        private const val KEY_VERIFIER = "verifier"
        private const val KEY_AUTO_UPDATE = "auto_update"
        private const val KEY_WIFI_ONLY = "wifi_only"

        /** The PKCE challenge for a verifier: base64url(SHA-256(verifier)), no padding. */
        fun challengeOf(verifier: String): String {
            // Kotlin's toByteArray() encodes as UTF-8, and the base64url verifier is plain ASCII,
            // so these are the same bytes the server hashes. The 32-byte digest encodes to 43
            // characters.
            val sha256 = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            return Base64.encodeToString(sha256, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
    }
}
