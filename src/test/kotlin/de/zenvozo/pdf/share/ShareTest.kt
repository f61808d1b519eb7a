/*
 * Exercises sharing against StandIn's server: uploading through ShareLinkDialog, listing and
 * deleting through MySharesRoute, and the size, expiry and encryption rules of ShareUpload,
 * ShareStore and ShareCrypto. Each test reads StandIn.server and calls StandIn.checkin before any
 * upload. Stored blobs are checked by decrypting them locally with the key taken from the fragment
 * of the share link.
 */
package de.zenvozo.pdf.share

import android.app.Dialog
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import de.zenvozo.pdf.MySharesRoute
import de.zenvozo.pdf.R
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.net.StandIn
import de.zenvozo.pdf.saveScreen
import de.zenvozo.pdf.ui.UcaTheme
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ShareTest {
    @get:Rule val rule = composeRule<ComponentActivity>()
    private val ctx get() = rule.activity
    private fun s(id: Int) = ctx.getString(id)

    /**
     * A one-page PDF written into the cache directory; each call overwrites it.
     */
    private fun pdf(): File = File(ctx.cacheDir, "report.pdf").also { f -> PDDocument().use { it.addPage(PDPage()); it.save(f) } }

    /**
     * Decrypts a blob laid out as a 12-byte nonce, then the ciphertext, then a 16-byte tag, using
     * the AES key that is the URL-safe Base64 text after '#' in the link.
     */
    private fun open(blob: ByteArray, link: String): ByteArray {
        val key = SecretKeySpec(Base64.getUrlDecoder().decode(link.substringAfter('#')), "AES")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // GCMParameterSpec takes the nonce from the first 12 bytes of the blob. doFinal checks the
        // 128-bit tag and throws if the key or the data do not match.
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
        return c.doFinal(blob, 12, blob.size - 12)
    }

    @Test fun shareLinkDialogUploadsEncryptedFileWithKeyOnlyInLink() {
        val server = StandIn.server
        StandIn.checkin()
        val file = pdf()
        rule.setContent { UcaTheme { ShareLinkDialog(file, "report.pdf", onDismiss = {}) } }
        // Picks the 30-day expiry, which is checked against the stored expiry below.
        rule.onNodeWithText(s(R.string.shr_days_30)).performClick()
        rule.onNodeWithText(s(R.string.shr_create)).performClick()
        // The copy button appearing is taken as the sign that the upload has finished.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(s(R.string.shr_copy))).fetchSemanticsNodes().isNotEmpty() }
        saveScreen(ShadowDialog.getLatestDialog().window!!.decorView, "share-dialog.png")

        val entry = ShareStore.items.value.first()
        val stored = server.shares.getValue(entry.id)
        // The link is the server origin, /s/ and the share id, then '#' and the key; browsers do
        // not send a fragment in HTTP requests.
        assertTrue(entry.link.startsWith(server.origin + "/s/" + entry.id + "#"))
        // GCM adds 28 bytes, 12 for the nonce and 16 for the tag, so a file of n bytes is stored
        // as n + 28.
        assertEquals(file.length() + 28, stored.blob.size.toLong())
        assertArrayEquals(file.readBytes(), open(stored.blob, entry.link))
        // The metadata is Base64 text encrypted with the same key, and it contains the file name.
        assertTrue(open(Base64.getUrlDecoder().decode(stored.meta), entry.link).toString(Charsets.UTF_8).contains("report.pdf"))
        // 30 days were requested; comparing against 29 days from now leaves a day of slack for
        // timing and rounding.
        assertTrue(Instant.parse(entry.expiresAt).isAfter(Instant.now().plusSeconds(29L * 86400)))
    }

    @Test fun mySharesListsAndDeletesOnBothSides() {
        val server = StandIn.server
        StandIn.checkin()
        // Uploads directly with a 7-day expiry, so an entry exists before the screen is composed.
        val entry = runBlocking { ShareUpload.upload(ctx, pdf(), "minutes.pdf", "application/pdf", 7) }
        rule.setContent {
            UcaTheme {
                val nav = rememberNavController()
                // MySharesRoute(nav) returns the destination's content, which is called with the
                // composable scope and the back-stack entry.
                NavHost(nav, "shares") { composable("shares") { MySharesRoute(nav)(this, it) } }
            }
        }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("minutes.pdf")).fetchSemanticsNodes().isNotEmpty() }
        // Only the text before the format placeholder of shr_expires is matched, because the rest
        // depends on the expiry date.
        rule.onNodeWithText(s(R.string.shr_expires).substringBefore("%").trim(), substring = true).assertExists()
        saveScreen(ctx.window.decorView, "my-shares.png")
        rule.onAllNodesWithContentDescription(s(R.string.delete)).onFirst().performClick()
        // The first click hits the row's delete icon and this one the confirming button, which has
        // the same label.
        rule.onNodeWithText(s(R.string.delete)).performClick()
        rule.waitUntil(10_000) { ShareStore.items.value.none { it.id == entry.id } }
        // Deleting removes the share from the server's map as well as from the local store.
        assertFalse(entry.id in server.shares)
    }

    @Test fun rulesTooBigExpiredAndCrypto() {
        StandIn.server
        StandIn.checkin()
        // Over the limit: refused before any work (a sparse file costs no disk).
        val big = File(ctx.cacheDir, "big.pdf").also { RandomAccessFile(it, "rw").use { r -> r.setLength(ShareUpload.MAX_PLAIN + 1) } }
        // upload must fail with ShareTooLargeException; runCatching captures the failure so its
        // type can be checked.
        assertTrue(runCatching { runBlocking { ShareUpload.upload(ctx, big, "big.pdf", "application/pdf", 1) } }.exceptionOrNull() is ShareTooLargeException)
        // An expired share the server no longer knows is still removed locally.
        val gone = ShareEntry("nope", "old.pdf", "x#k", "t", "2020-01-01T00:00:00Z", 0, 1)
        assertTrue(gone.isExpired())
        // An expiry one minute ahead is not expired.
        assertFalse(gone.copy(expiresAt = Instant.now().plusSeconds(60).toString()).isExpired())
        ShareStore.add(ctx, gone)
        runBlocking { ShareUpload.delete(ctx, gone) }
        assertTrue(ShareStore.items.value.none { it.id == "nope" })
        // Stream encryption round trip: nonce + ciphertext + tag.
        val key = ShareCrypto.newKey()
        val plain = ByteArray(200_000) { it.toByte() }
        val out = java.io.ByteArrayOutputStream()
        var seen = 0L
        // The callback gets the running count of plain bytes read, and its last value must equal
        // the full length.
        ShareCrypto.encryptStream(key, plain.inputStream(), out, BouncyCastleProvider()) { seen = it }
        assertEquals(plain.size.toLong(), seen)
        assertEquals(plain.size + 28, out.size())
        // linkFor puts the key in the link's fragment, so open() decrypts with the same key.
        assertArrayEquals(plain, open(out.toByteArray(), ShareCrypto.linkFor("/s/1", key)))
    }
}
