// Stand-in for the device's "AndroidKeyStore" provider (hardware-backed keys), which Robolectric does
// not have: a java.security.Provider of that name with software keys kept in memory. EC key pairs get a
// certificate self-signed with Bouncy Castle from the KeyGenParameterSpec's subject, serial and dates;
// AES keys come from the next AES provider. Installed into each Robolectric sandbox by KeyStoreInstaller.
package de.zenvozo.pdf.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStore.PrivateKeyEntry
import java.security.KeyStore.SecretKeyEntry
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class FakeAndroidKeyStore : Provider("AndroidKeyStore", 1.0, "software AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        // The keys of this sandbox; like the device store they outlive a single KeyStore instance.
        private val entries = ConcurrentHashMap<String, KeyStore.Entry>()

        /** Registers this sandbox's provider: java.security.Security is shared by all sandboxes,
         *  while this class and KeyGenParameterSpec are loaded once per sandbox. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(FakeAndroidKeyStore())
        }

        // The software implementation of [alg] from any other provider.
        private fun <T> other(type: String, alg: String, get: (Provider) -> T): T =
            get(Security.getProviders("$type.$alg").first { it.name != "AndroidKeyStore" })

        private fun spec(params: AlgorithmParameterSpec?) =
            params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is PrivateKeyEntry -> e.privateKey
            is SecretKeyEntry -> e.secretKey
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = (entries[alias] as? PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? PrivateKeyEntry)?.certificate
        /**
         * Returns the time of the call, unlike the device AndroidKeyStore, which returns the date
         * stored with the entry.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = if (key is SecretKey) SecretKeyEntry(key) else PrivateKeyEntry(key as PrivateKey, chain!!.map { it }.toTypedArray())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw KeyStoreException("unsupported")
        /**
         * Refused here, while the device AndroidKeyStore can store trusted certificate entries.
         * For the same reason, engineIsCertificateEntry is always false in this stub.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("unsupported")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { (it.value as? PrivateKeyEntry)?.certificate == cert }?.key
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            // These are plain software keys. The spec's purposes, digests and user-authentication
            // settings are not enforced, and the private key can be encoded. The device keystore
            // enforces these settings and gives no encoded private key.
            val kp = other("KeyPairGenerator", "EC") { KeyPairGenerator.getInstance("EC", it) }
                .apply { initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            // Self-issued, as the device keystore does for a key without attestation.
            val name = X500Name.getInstance(s.certificateSubject.encoded)
            val holder = JcaX509v3CertificateBuilder(name, s.certificateSerialNumber, s.certificateNotBefore, s.certificateNotAfter, name, kp.public)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(kp.private))
            entries[s.keystoreAlias] = PrivateKeyEntry(kp.private, arrayOf(JcaX509CertificateConverter().getCertificate(holder)))
            return kp
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            val k = other("KeyGenerator", "AES") { KeyGenerator.getInstance("AES", it) }
                .apply { init(if (s.keySize > 0) s.keySize else 256) }.generateKey()
            entries[s.keystoreAlias] = SecretKeyEntry(k)
            return k
        }
    }
}
