// Stand-in for the device's AndroidKeyStore, which the JVM host does not have: a security provider
// named "AndroidKeyStore" that makes EC key pairs for the alias of a KeyGenParameterSpec and keeps them
// in memory, so DeviceIdentity runs unchanged. Registered by HostApplication, not by the app.
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store") {
    /**
     * Keys live only in this map and vanish with the provider, whereas the device key store keeps
     * them across process restarts.
     */
    private val pairs = mutableMapOf<String, KeyPair>()

    private class KeyCertificate(private val key: PublicKey) : Certificate("StandIn") {
        override fun getEncoded(): ByteArray = key.encoded
        // Any key passes verify here, whereas a real X.509 certificate's verify checks the
        // signature and throws on a mismatch.
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String?) = Unit
        override fun toString() = "StandIn certificate for ${key.algorithm}"
        override fun getPublicKey(): PublicKey = key
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { KeyCertificate(it.public) }
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            pairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(KeyCertificate(it.public))) }
        /**
         * No creation date in this stub, whereas the device key store reports one for an existing
         * entry.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing entries is refused here, whereas the device key store accepts imported private
         * keys and certificates.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private inner class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        private var curve: AlgorithmParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        // The spec is a KeyGenParameterSpec; it is read by reflection, since another sandbox's class loader may have made it.
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            curve = params.javaClass.getMethod("getAlgorithmParameterSpec").invoke(params) as AlgorithmParameterSpec?
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("EC")
            curve?.let(generator::initialize)
            return generator.generateKeyPair().also { pairs[alias] = it }
        }
    }

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    companion object {
        /** Replaces any earlier stand-in, so each host start begins with an empty key store. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
