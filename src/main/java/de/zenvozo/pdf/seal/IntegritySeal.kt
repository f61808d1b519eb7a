/*
 * Seals a PDF by appending an incremental update whose detached CMS signature is made with an EC
 * P-256 key kept in the Android Keystore. seal loads the input with PDFBox and registers a
 * signature dictionary plus a callback that passes the signed byte ranges to cms. It then writes
 * the incremental save and, when input and output are the same file, moves a temporary file over
 * the input. keyEntry creates the key and its self-issued certificate on first use, and
 * fingerprint and deleteKey work on that same alias.
 */
package de.zenvozo.pdf.seal

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Calendar
import java.util.Date
import javax.security.auth.x500.X500Principal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers
import org.bouncycastle.asn1.ess.ESSCertIDv2
import org.bouncycastle.asn1.ess.SigningCertificateV2
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.IssuerSerial
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSAttributeTableGenerator
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.CMSTypedData
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder

/**
 * Incremental integrity seal for PDFs.
 * An ECDSA-P256 key generated inside the Android Keystore signs a detached CAdES
 * over the PDF's incremental update. The certificate is self-issued on the device,
 * so this is NOT a qualified electronic signature or seal.
 */
object IntegritySeal {

    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "uca-pdf-integrity-seal"
    private const val SUBJECT = "CN=UCA PDF Integrity Seal (device)"
    /**
     * Bytes PDFBox reserves for the signature's Contents placeholder; the encoded CMS returned by
     * cms has to fit inside this space.
     */
    private const val PREFERRED_SIZE = 18_000
    const val LABEL = "Integrity seal, not a qualified electronic signature or seal."
    const val SIGNATURE_NAME = "UCA PDF Editor - integrity seal, not a qualified electronic signature or seal"

    /** Seals [input] and writes the result to [output]; both may be the same file. */
    suspend fun seal(
        context: Context,
        input: File,
        output: File,
        reason: String = "Integrity seal",
    ): Unit = withContext(Dispatchers.IO) {
        val entry = keyEntry()
        val cert = entry.certificate as? X509Certificate
            ?: throw IOException("seal certificate missing")
        // Canonical paths resolve relative parts and links, so "dir/../doc.pdf" and "doc.pdf"
        // count as the same file and take the temporary-file route.
        val inPlace = input.canonicalPath == output.canonicalPath
        val writeTo = if (inPlace) {
            // For "doc.pdf" this gives "doc.pdf.seal.tmp" in the same directory, so the later
            // rename stays inside one directory.
            File(output.parentFile, output.name + ".seal.tmp")
        } else {
            output
        }
        // Any failure deletes the file being written; an in-place seal goes to a
        // temporary file first, which then replaces the input.
        var sealed = false
        try {
            // The input is fully loaded before anything is written; when not in place, the
            // FileOutputStream below truncates the separate output file.
            PDDocument.load(input).use { doc ->
                val signature = PDSignature().apply {
                    setFilter(PDSignature.FILTER_ADOBE_PPKLITE)
                    // This subfilter tells verifiers that Contents holds a detached CAdES
                    // signature over the byte ranges rather than over embedded data.
                    setSubFilter(COSName.getPDFName("ETSI.CAdES.detached"))
                    setName(SIGNATURE_NAME)
                    setReason(reason)
                    // The sign date is kept only in the dictionary, because the CMS deliberately
                    // carries no signingTime attribute.
                    signDate = Calendar.getInstance()
                }
                SignatureOptions().use { options ->
                    options.preferredSignatureSize = PREFERRED_SIZE
                    // addSignature only registers the dictionary and callback; the callback runs
                    // later inside saveIncremental, receiving the file bytes minus the Contents
                    // placeholder.
                    doc.addSignature(
                        signature,
                        SignatureInterface { content -> cms(content, entry.privateKey, cert) },
                        options,
                    )
                    // The signing callback, and so cms, executes during this call, and any failure
                    // there propagates out through the finally below.
                    FileOutputStream(writeTo).use { doc.saveIncremental(it) }
                }
            }
            if (inPlace) {
                // If the first rename fails, the existing output is deleted and the rename is
                // tried once more; a second failure throws.
                if (!writeTo.renameTo(output)) {
                    output.delete()
                    if (!writeTo.renameTo(output)) throw IOException("cannot replace ${output.name}")
                }
            }
            // Set only after the result is in its final place, so the finally block keeps it.
            sealed = true
        } finally {
            // When not in place, writeTo is the output itself, so a failed seal leaves no partial
            // output file.
            if (!sealed) writeTo.delete()
        }
    }

    /** SHA-256 fingerprint of the seal certificate, or null if there is none. */
    fun fingerprint(): String? = try {
        // The Android Keystore needs no stream or password, hence load(null).
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val certBytes = ks.getCertificate(ALIAS)?.encoded ?: return null
        // The 32 digest bytes become 32 upper-case hex pairs joined by colons, 95 characters in
        // total.
        MessageDigest.getInstance("SHA-256").digest(certBytes)
            .joinToString(":") { "%02X".format(it) }
    } catch (_: Throwable) {
        // Any failure, including a missing keystore, is reported the same way as a missing
        // certificate.
        null
    }

    /** Deletes the seal key; the next seal creates a new key with a new fingerprint. */
    fun deleteKey() {
        try {
            val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            // The alias check makes repeated calls harmless when no key exists.
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
        } catch (_: Throwable) {
            // Failures are ignored.
        }
    }

    // Synchronized so that concurrent first use cannot generate the key twice.
    @Synchronized
    private fun keyEntry(): KeyStore.PrivateKeyEntry {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry)?.let { return it }
        val start = Date()
        // The self-issued certificate is valid from now until twenty years later.
        val end = Calendar.getInstance().apply { add(Calendar.YEAR, 20) }.time
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setCertificateSubject(X500Principal(SUBJECT))
            .setCertificateSerialNumber(
                BigInteger(63, SecureRandom()).add(BigInteger.ONE),
            )
            .setCertificateNotBefore(start)
            .setCertificateNotAfter(end)
            .build()
        kpg.initialize(spec)
        kpg.generateKeyPair()
        // The new entry is read back from a freshly loaded keystore; if it is not a private-key
        // entry, sealing stops with an IOException.
        return (KeyStore.getInstance(KEYSTORE).apply { load(null) }
            .getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry)
            ?: throw IOException("seal key not available")
    }

    /**
     * Detached CMS signature with signingCertificateV2 (ESSCertIDv2) in the signed
     * attributes and WITHOUT signingTime.
     */
    private fun cms(content: InputStream, key: PrivateKey, cert: X509Certificate): ByteArray = try {
        val bc = BouncyCastleProvider()
        // ESSCertIDv2 built from raw hash bytes assumes SHA-256, which matches the digest computed
        // here.
        val certDigest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        // Issuer name plus serial number ties the attribute to exactly this certificate.
        val issuerSerial = IssuerSerial(
            GeneralNames(GeneralName(X500Name.getInstance(cert.issuerX500Principal.encoded))),
            cert.serialNumber,
        )
        val essCertIDv2 = ESSCertIDv2(certDigest, issuerSerial)
        val signedAttribs = ASN1EncodableVector().apply {
            add(
                Attribute(
                    PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    DERSet(SigningCertificateV2(essCertIDv2)),
                ),
            )
        }
        class AttrGen : CMSAttributeTableGenerator {
            /**
             * The default generator adds content type and message digest to the supplied
             * signingCertificateV2 attribute, and also a signingTime.
             */
            private val base = DefaultSignedAttributeTableGenerator(AttributeTable(signedAttribs))
            override fun getAttributes(
                parameters: MutableMap<Any?, Any?>?,
            ) = base.getAttributes(parameters).remove(CMSAttributes.signingTime)
        }
        // No provider is named for the signer, so the JCA chooses one that can use the keystore
        // key; only the digest calculators use BouncyCastle.
        val contentSigner = JcaContentSignerBuilder("SHA256withECDSA").build(key)
        val signerInfoGen = JcaSignerInfoGeneratorBuilder(
            JcaDigestCalculatorProviderBuilder().setProvider(bc).build(),
        ).setSignedAttributeGenerator(AttrGen()).build(contentSigner, cert)
        val cmsGen = CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(signerInfoGen)
            // The certificate is embedded so a verifier can find the public key without the
            // device.
            addCertificates(JcaCertStore(listOf(cert)))
        }
        // false makes the signature detached: the content is hashed but not stored, because the
        // PDF itself holds it.
        cmsGen.generate(StreamContent(content), false).encoded
    } catch (error: IOException) {
        // IOExceptions pass through unchanged; every other exception is wrapped so seal only ever
        // sees IOException.
        throw error
    } catch (error: Exception) {
        throw IOException("integrity seal failed: ${error.message}", error)
    }

    /** Streams the signed ranges into the CMS computation — no in-memory doubling. */
    private class StreamContent(private val input: InputStream) : CMSTypedData {
        override fun getContentType(): ASN1ObjectIdentifier = CMSObjectIdentifiers.data
        /**
         * The raw stream is handed out as content; it is read only once, by write below.
         */
        override fun getContent(): Any = input
        override fun write(out: OutputStream) {
            // Copies the signed ranges straight into the digest stream, reading the input to its
            // end.
            input.copyTo(out)
        }
    }
}
