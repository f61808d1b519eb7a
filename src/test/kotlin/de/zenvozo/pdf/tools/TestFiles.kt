package de.zenvozo.pdf.tools

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A PDF whose page i is [base] + i points wide, so the order of pages can be read back from their widths. */
fun testPdf(file: File, pages: Int, userPw: String? = null, perms: AccessPermission = AccessPermission(), base: Int = 100): File {
    PDDocument().use { d ->
        repeat(pages) { d.addPage(PDPage(PDRectangle(base + it.toFloat(), 200f))) }
        if (userPw != null) d.protect(StandardProtectionPolicy("owner", userPw, perms).apply { encryptionKeyLength = 256 })
        d.save(file)
    }
    return file
}

/** Widths of the pages of [file], the page identities given by [testPdf]. */
fun widths(file: File, pw: String = ""): List<Int> = PDDocument.load(file, pw).use { d -> d.pages.map { it.mediaBox.width.toInt() } }

/** Answers the picker the screen started last with [data] (RESULT_OK). */
fun answerPicker(activity: Activity, data: Intent): Intent {
    val started = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    return started.intent
}

/** A folder picker's documents provider over a local directory, so OpenDocumentTree results can be written to. */
class DirDocumentsProvider : DocumentsProvider() {
    lateinit var root: File
    override fun onCreate() = true
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME))
            .apply { addRow(arrayOf(documentId, documentId)) }
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID))
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String =
        displayName.also { File(root, it).createNewFile() }
    override fun isChildDocument(parentDocumentId: String, documentId: String) = true
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root, documentId), ParcelFileDescriptor.parseMode(mode))

    companion object {
        const val AUTHORITY = "test.documents"
        /** Registers the provider over [dir] and returns the tree URI a folder picker would give. */
        fun install(dir: File): Uri {
            val info = ProviderInfo().apply {
                authority = AUTHORITY; exported = true; grantUriPermissions = true
                readPermission = "android.permission.MANAGE_DOCUMENTS"; writePermission = readPermission
            }
            Robolectric.buildContentProvider(DirDocumentsProvider::class.java).create(info).get().root = dir
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
        }
    }
}

/** Two pages under an intermediate /Pages node that holds their MediaBox (300 x 400), /Rotate 90 and Resources. */
fun inheritedPdf(file: File): File {
    PDDocument().use { d ->
        val root = d.documentCatalog.cosObject.getCOSDictionary(COSName.PAGES)
        val mid = COSDictionary().apply {
            setItem(COSName.TYPE, COSName.PAGES); setItem(COSName.PARENT, root)
            setItem(COSName.MEDIA_BOX, PDRectangle(300f, 400f).cosArray); setInt(COSName.ROTATE, 90)
            setItem(COSName.RESOURCES, PDResources().cosObject)
        }
        val kids = COSArray()
        repeat(2) { kids.add(COSDictionary().apply { setItem(COSName.TYPE, COSName.PAGE); setItem(COSName.PARENT, mid) }) }
        mid.setItem(COSName.KIDS, kids); mid.setInt(COSName.COUNT, 2)
        root.setItem(COSName.KIDS, COSArray().apply { add(mid) }); root.setInt(COSName.COUNT, 2)
        d.save(file)
    }
    return file
}
