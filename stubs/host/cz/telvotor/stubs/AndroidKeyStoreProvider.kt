// Stand-in for Android's device key store (the "AndroidKeyStore" JCA provider), which Robolectric lacks:
// AES keys generated from a KeyGenParameterSpec are kept in memory under their alias for this process.
package cz.telvotor.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory key store") {
    private val secrets = ConcurrentHashMap<String, SecretKey>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** Registers the provider, replacing one that an earlier Robolectric sandbox registered. */
    @JvmStatic
    fun install() {
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            val bytes = ByteArray((spec.keySize.takeIf { it > 0 } ?: 256) / 8).also { SecureRandom().nextBytes(it) }
            // Unlike the real Android key store, whose generated keys keep their material inside
            // the store and give null from getEncoded, this key is a plain SecretKeySpec whose
            // bytes can be read.
            return SecretKeySpec(bytes, "AES").also { secrets[spec.keystoreAlias] = it }
        }
    }

    /** Holds only the generated secret keys; certificates and saving are not supported. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineContainsAlias(alias: String) = secrets.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = secrets.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
        override fun engineAliases() = secrets.keys()
        override fun engineSize() = secrets.size
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String) = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
        private fun no(): Nothing = throw UnsupportedOperationException()
    }
}
