package de.zenvozo.pdf.viewer

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import de.zenvozo.pdf.core.Saf
import de.zenvozo.pdf.pdf.PdfOps
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The one open document, shared across screens.
 */
object DocSession {
    private val _current = MutableStateFlow<Doc?>(null)
    val current: StateFlow<Doc?> = _current

    /** Use [doc] as the active document (or clear with null). Disposes a previously active doc
     *  when it is being REPLACED, so its undo-snapshot temps don't leak. */
    fun set(doc: Doc?) { val old = _current.value; if (old != null && old != doc) old.dispose(); _current.value = doc }

    /** Open [uri] as the active document, copying it to a local cache file first. */
    fun open(context: Context, uri: Uri, password: String?, cached: File? = null): OpenResult {
        // [cached] reuses an already staged copy instead of copying [uri] again
        val copy = cached ?: runCatching { Saf.copyToCache(context, uri) }
            .getOrElse { return OpenResult.Failed(it) }
        // The display name is looked up from [uri] even when a staged copy is reused.
        return openFile(context, uri, copy, Saf.displayName(context, uri), password)
    }

    /** Open an already staged local [copy]. Detects password-protected PDFs; an encrypted one is
     *  decrypted into a new working file, its protection is remembered and [copy] is deleted. */
    fun openFile(context: Context, uri: Uri?, copy: File, name: String, password: String?): OpenResult {
        // A PDF carries %PDF within its first kilobyte; anything else is reported plainly
        // instead of surfacing PDFBox's parser error
        val head = runCatching {
            // An empty file reads -1, clamped to 0, so its head is empty and it is rejected; a
            // read failure likewise yields an empty head.
            FileInputStream(copy).use { i ->
                val buf = ByteArray(1024); val n = i.read(buf); String(buf, 0, maxOf(0, n), Charsets.ISO_8859_1)
            }
        }.getOrDefault("")
        if (!head.contains("%PDF")) return OpenResult.Failed(IllegalArgumentException("not a pdf"))
        val document = try {
            // No password is tried as the empty one, so files protected only by an owner password
            // open without asking.
            PDDocument.load(copy, password ?: "")
        } catch (e: InvalidPasswordException) {
            // Without a password the user is prompted; with one, it was simply wrong.
            return if (password == null) OpenResult.NeedsPassword else OpenResult.WrongPassword
        } catch (t: Throwable) {
            return OpenResult.Failed(t)
        }
        // The loaded document is closed on every path, including the early return for plain files.
        return document.use { pd ->
            if (!pd.isEncrypted) return OpenResult.Ok(Doc(uri, name, copy, null))

            val perms = pd.currentAccessPermission
            // Work out which password the user holds
            val userPw = if (password.isNullOrEmpty()) {
                ""
            } else if (perms.isOwnerPermission) {
                // could this same file also be opened WITHOUT a password? then the open password
                // is empty and the given one is only the owner password
                val openWithoutPw = runCatching { PDDocument.load(copy, "").close(); true }.getOrDefault(false)
                // Opening with an empty password works, so the given password is only the owner's
                // and the user password stays empty.
                if (openWithoutPw) "" else password
            } else password
            // The owner password is only known when the given password unlocked owner rights.
            val ownerPw = if (perms.isOwnerPermission && !password.isNullOrEmpty()) password else null

            // Owner permission grants every right; otherwise the document's own flags apply
            val op = perms.isOwnerPermission || perms.canModify()
            val oa = perms.isOwnerPermission || perms.canModifyAnnotations()
            val ep = perms.isOwnerPermission || perms.canPrint()
            val ec = perms.isOwnerPermission || perms.canExtractContent()
            // The raw permission bits come from the encryption dictionary, falling back to the
            // access permission's bytes.
            val bits = pd.encryption?.permissions ?: perms.permissionBytes
            val keyLength = pd.encryption?.length ?: 256

            val prot = Protection(userPw, ownerPw, op, oa, ep, ec, keyLength, bits)
            // The working copy is saved without encryption; [copy] is deleted only after that file
            // has been written.
            pd.setAllSecurityToBeRemoved(true)
            val work = Saf.tempFile(context)
            pd.save(work)
            copy.delete()
            OpenResult.Ok(Doc(uri, name, work, prot))
        }
    }

    /**
     * Returns the file to write out: the working file itself, or a new temp file with protection
     * reapplied.
     */
    fun exportFile(context: Context, doc: Doc): File {
        val prot = doc.protection ?: return doc.work
        val out = Saf.tempFile(context)
        PDDocument.load(doc.work).use { pd ->
            // Reapply the original protection; without a known owner password a fresh random
            // one is used
            val owner = prot.ownerPassword ?: PdfOps.randomPassword()
            // Permissions are rebuilt from the stored raw bits, not from the individual rights
            // flags.
            val access = AccessPermission(prot.permissionBits)
            PdfOps.applyProtection(pd, owner, prot.userPassword, access)
            pd.save(out)
        }
        return out
    }
}
