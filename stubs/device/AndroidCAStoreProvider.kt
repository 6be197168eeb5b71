// Stand-in for the device's CA store: the JVM has no "AndroidCAStore" key store, so this provider
// offers one, read-only in use, loaded with the JVM's own trusted certificates (its cacerts).
package device

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate

class AndroidCAStoreProvider : Provider(NAME, "1.0", "AndroidCAStore from the JVM's trusted certificates") {
    init {
        put("KeyStore.AndroidCAStore", CAStore::class.java.name)
    }

    class CAStore : KeyStoreSpi() {
        private val store = KeyStore.getInstance(KeyStore.getDefaultType())

        /**
         * Ignores stream and password and always reads the JVM's cacerts, whereas Android's
         * AndroidCAStore throws IllegalArgumentException for a non-null stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) =
            File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { store.load(it, null) }

        override fun engineAliases() = store.aliases()
        override fun engineContainsAlias(alias: String) = store.containsAlias(alias)
        override fun engineSize() = store.size()
        override fun engineGetCertificate(alias: String) = store.getCertificate(alias)
        override fun engineGetCertificateAlias(cert: Certificate) = store.getCertificateAlias(cert)
        override fun engineGetCertificateChain(alias: String) = store.getCertificateChain(alias)
        override fun engineGetCreationDate(alias: String) = store.getCreationDate(alias)
        override fun engineGetKey(alias: String, password: CharArray?) = store.getKey(alias, password)
        override fun engineIsKeyEntry(alias: String) = store.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String) = store.isCertificateEntry(alias)
        /**
         * Writes go into the loaded copy here; Android's AndroidCAStore throws
         * UnsupportedOperationException for key entries.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            store.setKeyEntry(alias, key, password, chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = store.setKeyEntry(alias, key, chain)
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = store.setCertificateEntry(alias, cert)
        override fun engineDeleteEntry(alias: String) = store.deleteEntry(alias)
        override fun engineStore(stream: OutputStream, password: CharArray?) = store.store(stream, password)
    }

    companion object {
        private const val NAME = "AndroidCAStoreStandIn"

        @JvmStatic
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidCAStoreProvider())
        }
    }
}
