package de.zenvozo.pdf.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation
import com.tom_roush.pdfbox.pdmodel.PDDocumentNameDictionary
import com.tom_roush.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import de.zenvozo.pdf.core.Saf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking

/** PDF operations on PDFBox: view/edit/protect/convert.
 * Heavy functions are suspend and call coroutineContext.ensureActive() so cancellation stops them between steps. */
object PdfOps {
    // 48 MB in-memory budget, overflow to a temp file (mixed memory setting).
    fun mem(): MemoryUsageSetting = MemoryUsageSetting.setupMixed(48L * 1024 * 1024)

    // load(): password optional, default empty.
    fun load(file: File, password: String = ""): PDDocument = PDDocument.load(file, password, mem())

    private val rnd = SecureRandom()
    /**
     * 24 random bytes give 32 URL-safe characters without padding.
     */
    fun randomPassword(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { rnd.nextBytes(it) })

    /**
     * Loads without a password, so a file with a user password throws.
     */
    fun pageCount(file: File): Int = load(file).use { it.numberOfPages }

    /** Encrypts with a 256-bit key using the given owner/user passwords and permissions. */
    fun applyProtection(doc: PDDocument, owner: String, user: String, ap: AccessPermission) {
        val pol = StandardProtectionPolicy(owner, user, ap)
        // A 256-bit key length selects AES-256 in PDFBox.
        pol.setEncryptionKeyLength(256)
        doc.protect(pol)
    }

    /** Owner password optional -> a random one is used. Permissions follow the allow* flags. */
    fun protect(input: File, out: File, owner: String, user: String, allowPrint: Boolean, allowCopy: Boolean, allowModify: Boolean) {
        load(input).use { d ->
            val ap = AccessPermission().apply {
                setCanPrint(allowPrint); setCanExtractContent(allowCopy)
                setCanExtractForAccessibility(true) // accessibility (screen readers) always allowed
                setCanModify(allowModify); setCanModifyAnnotations(allowModify)
                setCanFillInForm(allowModify); setCanAssembleDocument(allowModify)
            }
            // The generated owner password is not returned, so owner access cannot be regained
            // with it.
            applyProtection(d, owner.ifEmpty { randomPassword() }, user, ap)
            d.save(out)
        }
    }

    sealed class UnlockResult {
        data object Ok : UnlockResult(); data object WrongPassword : UnlockResult(); data object NeedOwner : UnlockResult(); data object NotProtected : UnlockResult()
    }

    /** Removes all security. Without owner permission an empty password is rejected, and restrictive
     * permissions require the owner password (NeedOwner). */
    fun unlock(input: File, password: String, out: File): UnlockResult {
        // A password that opens neither as user nor as owner fails already at load.
        val d = try { load(input, password) } catch (e: InvalidPasswordException) { return UnlockResult.WrongPassword }
        return d.use {
            if (!d.isEncrypted) return UnlockResult.NotProtected
            val ap = d.currentAccessPermission
            // Accessibility extraction and form filling are not counted as restrictions.
            val restrictive = !ap.canModify() || !ap.canPrint() || !ap.canExtractContent() || !ap.canModifyAnnotations() || !ap.canAssembleDocument()
            // Opened with the user password only.
            if (!ap.isOwnerPermission) {
                // An empty password here opened the file as user, which is not enough to remove
                // security.
                if (password.isEmpty()) return UnlockResult.WrongPassword
                if (restrictive) return UnlockResult.NeedOwner
            }
            // Encryption is dropped when saving.
            d.setAllSecurityToBeRemoved(true); d.save(out); UnlockResult.Ok
        }
    }

    /** Encryption check WITHOUT password. True = encrypted; other load errors give false. */
    fun isEncrypted(file: File): Boolean = runCatching {
        load(file).use { it.isEncrypted }
    }.getOrElse { it is InvalidPasswordException }

    /** Appends all pages of the inputs in order. Inherited attributes (mediaBox/resources) are copied explicitly. */
    suspend fun merge(inputs: List<File>, out: File, progress: (Int, Int) -> Unit) {
        val result = PDDocument(mem()); val opened = ArrayList<PDDocument>()
        try {
            inputs.forEachIndexed { i, f ->
                coroutineContext.ensureActive(); val src = load(f); opened.add(src)
                // Source documents stay open in opened until the result is saved, because imported
                // pages still read from their streams.
                for (page in src.pages) copyInheritable(page, result.importPage(page))
                // The total has one extra step for saving, reported after save.
                progress(i + 1, inputs.size + 1)
            }
            result.save(out); progress(inputs.size + 1, inputs.size + 1)
        } finally { result.close(); opened.forEach { runCatching { it.close() } } }
    }

    private fun copyInheritable(src: PDPage, dst: PDPage) {
        dst.mediaBox = src.mediaBox; dst.cropBox = src.cropBox; dst.rotation = src.rotation
        // Resources are taken from the source only when the imported page has none of its own.
        if (dst.resources == null) dst.resources = src.resources
    }

    /** Generic split: each page group -> one temporary PDF. */
    suspend fun split(context: Context, input: File, groups: List<List<Int>>, progress: (Int, Int) -> Unit): List<File> {
        val outs = ArrayList<File>()
        load(input).use { src ->
            groups.forEachIndexed { idx, pages ->
                coroutineContext.ensureActive()
                val part = PDDocument(mem())
                try {
                    for (p in pages) copyInheritable(src.getPage(p), part.importPage(src.getPage(p)))
                    val target = Saf.tempFile(context); part.save(target); outs.add(target)
                } finally { part.close() }
                progress(idx + 1, groups.size)
            }
        }
        return outs
    }

    /** Page subset as a temporary PDF (wrapper over split). */
    fun extract(context: Context, input: File, pages: List<Int>): File = runBlocking {
        // A single group always yields exactly one file.
        split(context, input, listOf(pages)) { _, _ -> }.first()
    }

    /** Page editor: rebuilds the document from a list of specs (existing, blank, external,
     * image pages), each with an optional rotation. External documents are closed even on errors. */
    suspend fun editPages(context: Context, input: File, specs: List<PageSpec>, progress: (Int, Int) -> Unit): File {
        val target = Saf.tempFile(context)
        val openExternals = HashMap<File, PDDocument>()
        load(input).use { doc ->
            try {
                // Snapshot taken before the page tree is modified below.
                val sourcePages = doc.pages.toList()
                // Rotations as loaded: a first use turns the original object itself, and its later
                // copies must start from the unturned value.
                val sourceRotations = sourcePages.map { it.rotation }
                val selection = ArrayList<PDPage>()
                // A source page used more than once gets a copy of its dictionary with the inheritable attributes.
                val usedSources = HashSet<Int>()

                specs.forEachIndexed { n, spec ->
                    coroutineContext.ensureActive()
                    val page: PDPage = when (spec) {
                        is PageSpec.Existing -> {
                            val src = sourcePages[spec.index]
                            // The first use of a source page takes the original object. Later uses
                            // get a new dictionary, because the page tree must not hold the same
                            // page object twice. Either way the inherited attributes are written
                            // onto the page, since it is moved out of its old tree below.
                            if (usedSources.add(spec.index)) src.apply {
                                mediaBox = src.mediaBox; cropBox = src.cropBox; resources = src.resources; rotation = src.rotation
                            } else
                                PDPage(COSDictionary(src.cosObject)).apply {
                                    // The getters resolve values inherited from parent nodes.
                                    // Writing them onto the page keeps them once the page is moved
                                    // out of its old tree.
                                    mediaBox = src.mediaBox; cropBox = src.cropBox; resources = src.resources; rotation = sourceRotations[spec.index]
                                }
                        }
                        is PageSpec.Blank -> PDPage(PDRectangle(spec.w, spec.h))
                        is PageSpec.External -> {
                            // Each external file is opened once and stays open until saving, since
                            // the copied pages still refer to its content. It is closed in the
                            // finally block.
                            val d = openExternals.getOrPut(spec.file) { load(spec.file) }
                            val p = d.getPage(spec.index)
                            PDPage(COSDictionary(p.cosObject)).apply {
                                mediaBox = p.mediaBox; cropBox = p.cropBox; resources = p.resources; rotation = p.rotation
                            }
                        }
                        is PageSpec.Image -> imagePage(doc, spec.file, spec.fitA4)
                    }
                    // Normalises to 0..359 even for negative turns. Example: 90 + (-180) = -90,
                    // and (-90 % 360 + 360) % 360 = 270.
                    if (spec.rotate != 0) page.rotation = ((page.rotation + spec.rotate) % 360 + 360) % 360
                    selection.add(page)
                    progress(n + 1, specs.size + 1)   // one extra slot for saving
                }
                val kids = doc.pages
                // The originals are detached first because the selection may re-add the very same
                // PDPage objects.
                sourcePages.forEach { kids.remove(it) }        // detach the original pages
                while (kids.count > 0) kids.remove(0)          // remove any remaining pages
                selection.forEach { doc.addPage(it) }
                doc.save(target)
            } finally {
                openExternals.values.forEach { runCatching { it.close() } }
            }
        }
        return target
    }

    /** Decodes an image in two stages: first only its bounds, then with the matching sample size.
     * Rotated according to EXIF and scaled down to maxSide. */
    fun decodeBounded(file: File, maxSide: Int = 2800): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Halves the sample size until the longest side is at most twice maxSide. Example: 12000
        // px with maxSide 2800 gives 12000 > 5600, then 6000 > 5600, then 3000, so sample is 4.
        // The exact fit happens in the matrix step below.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxSide * 2) sample *= 2
        val bmp = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val exif = runCatching { ExifInterface(file.path) }.getOrNull()
        // Only the pure rotations 6, 3 and 8 are applied. Mirrored orientations and a missing EXIF
        // block leave the pixels unrotated.
        val deg = when (exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) { 6 -> 90; 3 -> 180; 8 -> 270; else -> 0 }
        // Never above 1, so images are only shrunk, never enlarged. A 3000 px side with maxSide
        // 2800 gives about 0.933.
        val scale = min(1f, maxSide.toFloat() / max(bmp.width, bmp.height))
        if (deg != 0 || scale < 1f) {
            val m = Matrix().apply { if (scale < 1f) postScale(scale, scale); if (deg != 0) postRotate(deg.toFloat()) }
            val out = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            // createBitmap may return the same instance when nothing changes, so only a distinct
            // source is recycled.
            if (out != bmp) bmp.recycle()
            return out
        }
        return bmp
    }

    /** Bitmap -> image object: lossless if the bitmap has alpha, JPEG otherwise. */
    fun imageObject(doc: PDDocument, bmp: Bitmap, quality: Int = 88): PDImageXObject =
        if (bmp.hasAlpha()) LosslessFactory.createFromImage(doc, bmp)
        else ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            .let { JPEGFactory.createFromByteArray(doc, it.toByteArray()) }

    private fun imagePage(doc: PDDocument, file: File, fitA4: Boolean): PDPage {
        val bmp = decodeBounded(file) ?: throw IllegalStateException("cannot read image")
        try {
            val img = imageObject(doc, bmp)
            val (pw, ph) = bmp.width.toFloat() to bmp.height.toFloat()
            val page: PDPage; val x: Float; val y: Float; val w: Float; val h: Float
            if (fitA4) {
                // Landscape images get A4 turned sideways.
                val base = if (pw > ph) PDRectangle(PDRectangle.A4.height, PDRectangle.A4.width) else PDRectangle.A4
                page = PDPage(base)
                // Leaves 28 pt margin per side. Example: 3000x4000 px on portrait A4 (595x842)
                // gives min(539/3000, 786/4000) ≈ 0.1797, so about 539x719 pt, centered at x 28, y
                // ≈ 61.6.
                val s = min((base.width - 56f) / pw, (base.height - 56f) / ph)
                w = pw * s; h = ph * s; x = (base.width - w) / 2f; y = (base.height - h) / 2f
            } else { w = pw * 72f / 150f; h = ph * 72f / 150f; page = PDPage(PDRectangle(w, h)); x = 0f; y = 0f }
            PDPageContentStream(doc, page).use { it.drawImage(img, x, y, w, h) }
            return page
        } finally {
            // Recycled on success and on failure. The image object has already been built from the
            // pixels at this point.
            bmp.recycle()
        }
    }

    /** Flattens pages: each given page is replaced by its raster image (rendered to JPEG files first,
     * cancellable page by page). */
    suspend fun rasterizePages(context: Context, input: File, pages: Set<Int>, dpi: Int = 200): File {
        val rasters = HashMap<Int, File>()
        ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { renderer ->
                for (idx in pages) {
                    coroutineContext.ensureActive()
                    // PdfRenderer allows one open page at a time, and use closes it before the
                    // next.
                    renderer.openPage(idx).use { page ->
                        var pxW = (page.width * dpi / 72f).roundToInt()
                        var pxH = (page.height * dpi / 72f).roundToInt()
                        // Pixel count capped at 16 megapixels (about 64 MB ARGB_8888).
                        val pixLimit = 16_000_000L
                        if (pxW.toLong() * pxH > pixLimit) {
                            // The same factor on both sides keeps the aspect ratio, and toInt
                            // truncates so the limit holds. Example: 5000x5000 = 25M gives s =
                            // 0.8, so 4000x4000 = 16M.
                            val s = kotlin.math.sqrt(pixLimit.toDouble() / (pxW.toLong() * pxH)); pxW = (pxW * s).toInt(); pxH = (pxH * s).toInt()
                        }
                        val bmp = Bitmap.createBitmap(pxW, pxH, Bitmap.Config.ARGB_8888)
                        bmp.eraseColor(Color.WHITE) // white background so transparent areas don't turn black in JPEG
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                        val jpg = Saf.tempFile(context, "jpg")
                        jpg.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                        bmp.recycle(); rasters[idx] = jpg
                    }
                }
            }
        }
        // Rendering is finished and the renderer closed before PDFBox loads the same file.
        val target = Saf.tempFile(context)
        load(input).use { doc ->
            for ((idx, jpg) in rasters) {
                val page = doc.getPage(idx)
                // Geometry including CropBox and rotation captured BEFORE resetting the page.
                val g = geomOf(page)
                // Annotations are dropped so nothing is drawn over the flattened image.
                page.resources = PDResources(); page.annotations = emptyList()
                val image = JPEGFactory.createFromByteArray(doc, jpg.readBytes())
                // OVERWRITE replaces all existing content streams, leaving only the image.
                PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, true).use { cs ->
                    val m = g.matrix()
                    cs.transform(com.tom_roush.pdfbox.util.Matrix(m[0], m[1], m[2], m[3], m[4], m[5]))
                    cs.drawImage(image, 0f, 0f, g.dw, g.dh)
                }
                // The bytes are already embedded, so the temporary JPEG can go.
                jpg.delete()
            }
            doc.save(target)
        }
        return target
    }

    /** CropBox and rotation of a page. */
    fun geomOf(page: PDPage): PageGeom {
        val cb = page.cropBox
        return PageGeom(cb.lowerLeftX, cb.lowerLeftY, cb.width, cb.height, page.rotation)
    }

    /** Bakes AcroForm field values into the static page. No form or no fields -> null, nothing saved. */
    fun flattenForms(context: Context, input: File): File? {
        val target = Saf.tempFile(context)
        load(input).use { doc ->
            val form = doc.documentCatalog.acroForm ?: return null
            if (form.fields.isEmpty()) return null
            form.flatten(); doc.save(target)
        }
        return target
    }

    /** Writes metadata; blank values are removed. Producer and modification date are set explicitly. */
    fun setInfo(context: Context, input: File, title: String, author: String, subject: String, keywords: String): File {
        val target = Saf.tempFile(context)
        load(input).use { doc ->
            val di: PDDocumentInformation = doc.documentInformation
            // A blank value becomes null, which removes the entry.
            di.title = title.ifBlank { null }; di.author = author.ifBlank { null }
            di.subject = subject.ifBlank { null }; di.keywords = keywords.ifBlank { null }
            di.producer = "UCA PDF Editor"
            di.modificationDate = Calendar.getInstance()
            doc.save(target)
        }
        return target
    }

    fun readInfo(input: File): List<String> = runCatching {
        // Missing fields become empty strings. Any load error gives four empty strings.
        load(input).use { d -> d.documentInformation.let { listOf(it.title ?: "", it.author ?: "", it.subject ?: "", it.keywords ?: "") } }
    }.getOrDefault(listOf("", "", "", ""))

    /** Embeds a file as an embedded file attachment. */
    fun attach(context: Context, input: File, attachment: Uri, name: String, mime: String?): File {
        val target = Saf.tempFile(context)
        load(input).use { doc ->
            val bytes = context.contentResolver.openInputStream(attachment)!!.use { it.readBytes() }
            val embedded = PDEmbeddedFile(doc, ByteArrayInputStream(bytes)).apply {
                subtype = mime ?: "application/octet-stream"; size = bytes.size; creationDate = Calendar.getInstance()
            }
            val spec = PDComplexFileSpecification().apply {
                file = name; fileUnicode = name; embeddedFile = embedded; embeddedFileUnicode = embedded
            }
            val nameDict: PDDocumentNameDictionary = doc.documentCatalog.names ?: PDDocumentNameDictionary(doc.documentCatalog).also { doc.documentCatalog.names = it }
            val tree = nameDict.embeddedFiles ?: PDEmbeddedFilesNameTreeNode()
            // Only entries at the root of the existing tree are carried over. An existing entry
            // with the same name is replaced.
            val map = HashMap<String, PDComplexFileSpecification>(tree.names ?: emptyMap())
            map[name] = spec
            val newTree = PDEmbeddedFilesNameTreeNode(); newTree.names = map
            nameDict.embeddedFiles = newTree
            doc.save(target)
        }
        return target
    }

    /** The names of all embedded files; empty on any error. */
    fun listAttachments(input: File): List<String> = runCatching {
        // Only names at the root of the embedded-files tree are listed.
        load(input).use { d -> d.documentCatalog.names?.embeddedFiles?.names?.keys?.toList() ?: emptyList() }
    }.getOrDefault(emptyList())
}
