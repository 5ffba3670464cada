/*
 * Stand-in for the device's Android keystore, which Robolectric lacks and no package serves: an
 * in-memory "AndroidKeyStore" JCA provider of AES keys, for MasterKey and EncryptedSharedPreferences
 * (TokenStore). Robolectric installs it on the host's side before the app starts (META-INF/services).
 */
package world.osaimdev.vpn

import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreStandIn : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        if (Security.getProvider(NAME) == null) Security.addProvider(object : Provider(NAME, "1", NAME) {
            init {
                put("KeyStore.$NAME", Store::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineGetCertificateChain(alias: String) = null
        override fun engineGetCertificate(alias: String) = null
        /**
         * Gives the time of each call, whereas Android's keystore reports when the entry was
         * created.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, pw: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    /** Stores each key under the alias of android's KeyGenParameterSpec (read by reflection). */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params }
        /**
         * Only the alias and size are read from the spec, and the key is a plain SecretKeySpec
         * whose getEncoded returns its bytes; Android's keystore also enforces the spec's
         * purposes, block modes and padding and doesn't expose key bytes.
         */
        override fun engineGenerateKey() = spec!!.let { s ->
            val get = { name: String -> s.javaClass.getMethod(name).invoke(s) }
            SecretKeySpec(ByteArray(get("getKeySize") as Int / 8).also(SecureRandom()::nextBytes), "AES")
                .also { keys[get("getKeystoreAlias") as String] = it }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = Collections.synchronizedMap(mutableMapOf<String, Key>())
    }
}
