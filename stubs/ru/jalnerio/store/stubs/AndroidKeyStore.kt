// Stand-in for the phone's device keystore. Robolectric, the app's host here, has no
// "AndroidKeyStore" provider, which EncryptedSharedPreferences' MasterKey needs. This one keeps
// an in-memory AES-256 key for each alias asked for; Tink then encrypts with the JDK's AES/GCM.
// The tests and the start install it before the application is created.
package ru.jalnerio.store.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStore {
    private const val NAME = "AndroidKeyStore"

    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(KeyStoreProvider())
    }

    @Suppress("DEPRECATION")
    class KeyStoreProvider : Provider(NAME, 1.0, "in-memory stand-in for the device keystore") {
        init {
            put("KeyStore.$NAME", Keys::class.java.name)
        }
    }

    class Keys : KeyStoreSpi() {
        /**
         * Any alias gets a new random AES-256 key, kept for later calls. Android's keystore
         * returns null for an alias it doesn't hold.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key =
            keys.getOrPut(alias) { SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES") }

        /**
         * Every alias counts as present and as a key entry, whereas Android's keystore answers
         * false for one it doesn't hold.
         */
        override fun engineContainsAlias(alias: String) = true
        override fun engineIsKeyEntry(alias: String) = true
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    private val keys = java.util.concurrent.ConcurrentHashMap<String, Key>()
}
