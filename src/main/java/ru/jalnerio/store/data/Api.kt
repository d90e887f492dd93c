package ru.jalnerio.store.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The whole conversation with the store server, over [HttpURLConnection].
 *
 * The token is read from [tokens] per request rather than passed in, so that
 * once the user signs out further calls go without it.
 */
class Api(
    private val origin: String,
    private val tokens: TokenStore,
) {
    /**
     * Fields the server adds later are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Where a browser should send the user to sign in and approve this device. */
    fun signInUrl(deviceName: String, challenge: String): String =
        "$origin/device/start?name=${URLEncoder.encode(deviceName, "UTF-8")}&challenge=$challenge"

    /**
     * Trade the one-time code from the return deep-link and the PKCE verifier
     * for a pairing. This is the only call made without a token.
     */
    fun exchange(code: String, verifier: String): Paired {
        val body =
            buildJsonObject {
                put("code", code)
                put("verifier", verifier)
            }.toString()
        return json.decodeFromString(Paired.serializer(), post("/api/v1/device/exchange", body, authorised = false))
    }

    /** Who this device belongs to. */
    fun account(): Account = json.decodeFromString(Account.serializer(), get("/api/v1/device/account"))

    /** The apps listed for this device. */
    fun feed(): Feed = json.decodeFromString(Feed.serializer(), get("/api/v1/device/apps"))

    /** Sign this device out. Best-effort: failure is not an error for the caller. */
    fun logout() {
        // Every failure is swallowed, an unauthorised answer included.
        runCatching { post("/api/v1/device/logout", body = null, authorised = true) }
    }

    // ── transport ─────────────────────────────────────────────────────────────

    private fun get(path: String): String = call("GET", path, body = null, authorised = true)

    private fun post(path: String, body: String?, authorised: Boolean): String =
        call("POST", path, body, authorised)

    private fun call(method: String, path: String, body: String?, authorised: Boolean): String {
        val connection = (URL(origin + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            if (authorised) {
                // With no stored token the header is left out and the request still goes.
                tokens.token()?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            if (body != null) {
                // The body must be written before responseCode is read, since reading it sends the
                // request.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // A 401 gets its own exception so callers can tell a lost sign-in from other failures.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) throw UnauthorisedException()
            if (status !in 200..299) throw IOException("$method $path answered $status")
            // An empty success body becomes "{}" so the caller still gets a JSON object to decode.
            return connection.inputStream.bufferedReader().readText().ifEmpty { "{}" }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * Applies to connecting and reading separately, so one call can wait longer than 30
         * seconds.
         */
        const val TIMEOUT_MS = 30_000
    }
}
