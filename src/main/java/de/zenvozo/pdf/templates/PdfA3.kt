package de.zenvozo.pdf.templates

import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSString
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDDocumentCatalog
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation
import com.tom_roush.pdfbox.pdmodel.PDDocumentNameDictionary
import com.tom_roush.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode
import com.tom_roush.pdfbox.pdmodel.common.PDMetadata
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDOutputIntent

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.TimeZone

/**
 * Macht ein frisch gerendertes Dokument zu einem **PDF/A-3u**: backt die EN-16931
 * CrossIndustryInvoice als `factur-x.xml` ein (Factur-X/ZUGFeRD), haengt XMP-
 * Metadaten an, legt ein sRGB-Ausgabeprofil auf und fuellt eine Trailer-ID.
 */
object PdfA3 {

    /** Dateiname der eingebundenen Rechnungsdaten (vom Factur-X-Standard vorgegeben). */
    const val XML_NAME = "factur-x.xml"

    /**
     * XXX prints the offset as "+01:00", or "Z" at UTC. There are no fractional seconds.
     */
    private val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    /** Kalender zum Zeitpunkt [now] in dessen Zeitzone, Millisekunden auf 0. */
    private fun cal(now: ZonedDateTime): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone(now.zone))
            .apply { timeInMillis = now.toInstant().toEpochMilli(); set(Calendar.MILLISECOND, 0) }

    /**
     * Setzt die Dokument-Info (Titel, Autor, Ersteller, Erstell-/Aenderungsdatum)
     * und eine Trailer-ID, ohne weitere PDF/A-Umwandlung.
     */
    fun basicInfo(doc: PDDocument, title: String, author: String, now: ZonedDateTime = ZonedDateTime.now().withNano(0)) {
        val cal = cal(now)
        val info = doc.documentInformation
        info.title = title
        // A blank author leaves any Author entry already in the Info dictionary unchanged.
        if (author.isNotBlank()) info.author = author
        info.creator = "UCA PDF Editor"
        info.producer = PRODUCER
        info.creationDate = cal
        info.modificationDate = cal
        setId(doc, title + "|" + now.toInstant().toEpochMilli())
    }

    private fun setId(doc: PDDocument, seed: String) {
        val md = MessageDigest.getInstance("MD5")
        // nanoTime is mixed in, so two documents with equal title and second still get different
        // IDs.
        val id = md.digest((seed + "|" + System.nanoTime()).toByteArray())
        // Both ID entries are identical here.
        val idArr = COSArray().apply { add(COSString(id)); add(COSString(id)) }    // Permanent + Aktuell
        doc.document.documentID = idArr                                             // in den Trailer
    }

    /** Haertet [doc] zu PDF/A-3u und bettet, falls [xml] nicht null, das Factur-X-XML ein. */
    fun convert(
        doc: PDDocument,
        title: String,
        author: String,
        xml: ByteArray?,
        now: ZonedDateTime = ZonedDateTime.now().withNano(0),
    ) {
        // PDF/A-3 is based on PDF 1.7.
        doc.version = 1.7f

        // 1) Dokument-Info (Titel/Autor/Daten) + Trailer-/ID
        basicInfo(doc, title, author, now)
        // This is the same instant as the XMP dates, so Info, XMP and attachment dates agree to
        // the second.
        val cal = cal(now)

        val catalog = doc.documentCatalog

        // 2) XMP-Metadaten (optional mit Factur-X-Angaben)
        val xmp = Xmp.packet(
            Xmp.Meta(
                title = title, author = author, creatorTool = "UCA PDF Editor", producer = PRODUCER,
                created = now.format(ISO), modified = now.format(ISO),
            ),
            if (xml != null) Xmp.FacturX(XML_NAME) else null,
        )
        // The XMP packet is stored as UTF-8 bytes. It declares the Factur-X attachment only when
        // xml is non-null, the same condition as on embedding.
        catalog.metadata = PDMetadata(doc).apply { importXMPMetadata(xmp.toByteArray(Charsets.UTF_8)) }

        // 3) PDF/A-Ausgabeprofil (sRGB)
        val oi = PDOutputIntent(doc, ByteArrayInputStream(IccProfile.srgb()))
        oi.info = IccProfile.DESCRIPTION
        oi.outputCondition = IccProfile.DESCRIPTION
        oi.outputConditionIdentifier = IccProfile.DESCRIPTION
        oi.registryName = "http://www.color.org"
        catalog.addOutputIntent(oi)

        // Embedding runs last, after the metadata that announces it has been set.
        if (xml != null) embedInvoice(doc, xml, cal)
    }

    /**
     * Bettet [xml] als `factur-x.xml` ein: EmbeddedFile-Stream, Anhang
     * (in `/Names/EmbeddedFiles` per Dateiname auffindbar) und `/AF`-Verknuepfung.
     * [cal] stammt aus demselben Zeitpunkt wie die XMP-Daten.
     */
    private fun embedInvoice(doc: PDDocument, xml: ByteArray, cal: Calendar) {
        val catalog = doc.documentCatalog

        val ef = PDEmbeddedFile(doc, ByteArrayInputStream(xml)).apply {
            subtype = "text/xml"
            // Size is the byte count of the raw XML.
            size = xml.size
            creationDate = cal
            modDate = cal
        }

        val spec = PDComplexFileSpecification().apply {
            file = XML_NAME
            // The Unicode name (/UF) matches /F, so both resolve to factur-x.xml.
            fileUnicode = XML_NAME
            fileDescription = "Factur-X / ZUGFeRD invoice (EN 16931)"
            embeddedFile = ef
            embeddedFileUnicode = ef
            // PDF/A-3 requires an AFRelationship entry on every associated file specification.
            cosObject.setItem(COSName.getPDFName("AFRelationship"), COSName.getPDFName("Alternative"))
        }

        // Namensbaum /EmbeddedFiles -> der Anhang bleibt normgerecht gelistet
        val tree = PDEmbeddedFilesNameTreeNode().apply { names = mapOf(XML_NAME to spec) }
        // An existing name dictionary is reused, so its other entries are kept.
        val names = catalog.names ?: PDDocumentNameDictionary(catalog)
        // This replaces any existing embedded-files tree. Afterwards only factur-x.xml is listed.
        names.embeddedFiles = tree
        catalog.names = names

        // Katalog-/AF: das Quell-Dokument verknuepft das Factur-X-XML als Alternativ-Repraesentation
        val afArr = COSArray().apply { add(spec.cosObject) }                         // Attachment-Dictionary
        // The names tree and /AF refer to one specification dictionary. Any previous /AF array is
        // replaced.
        catalog.cosObject.setItem(COSName.getPDFName("AF"), afArr)
    }

    const val PRODUCER = "UCA PDF Editor"
}
