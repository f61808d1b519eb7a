/*
 * Builds an XMP metadata packet as one string by appending fixed markup and caller values, in
 * document order, to a single StringBuilder. packet writes the xpacket header, then one
 * rdf:Description per schema (PDF/A identification, Dublin Core, xmp, pdf), each with rdf:about=""
 * so that all of them describe the same resource. Only when a FacturX value is passed does it add
 * an fx description and a PDF/A extension schema block that declares the four fx properties
 * through property. Caller text goes through escapeXml, and closing tags are appended last, so the
 * order of the appends is what produces the nesting.
 */
package de.zenvozo.pdf.templates

/**
 * Minimales XMP-Metadata-Paket mit PDF/A-Identifikation (Part 3, Conformance B)
 * und optional der Factur-X-Extension-Schema-Beschreibung.
 *
 * Namespaces:
 *  - pdfaid:   http://www.aiim.org/pdfa/ns/id/
 *  - pdfaExtension: http://www.aiim.org/pdfa/ns/extension/
 *  - pdfaSchema:    http://www.aiim.org/pdfa/ns/schema#
 *  - pdfaProperty:  http://www.aiim.org/pdfa/ns/property#
 *  - fx:       urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0# (Factur-X)
 *  - pdf, xmp, dc
 */
internal object Xmp {

    /**
     * Used both as the xmlns:fx binding and as pdfaSchema:namespaceURI, so the extension schema
     * declares exactly the namespace in which the fx values are written.
     */
    const val FX_NS = "urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#"

    /**
     * created and modified go into the xmp date elements, and modified is reused as MetadataDate.
     */
    data class Meta(
        val title: String,
        val author: String,
        val creatorTool: String,
        val producer: String,
        val created: String,
        val modified: String,
    )

    /**
     * Constructed with no arguments, this gives DocumentType INVOICE, DocumentFileName
     * factur-x.xml, Version 1.0 and ConformanceLevel EN 16931.
     */
    data class FacturX(
        val fileName: String = "factur-x.xml",
        val documentType: String = "INVOICE",
        val version: String = "1.0",
        val conformance: String = "EN 16931",
    )

    /**
     * With fx null, the result holds four rdf:Description elements; with fx set, it holds six.
     */
    fun packet(meta: Meta, fx: FacturX? = null): String {
        val sb = StringBuilder()
        sb.append("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n")
        sb.append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n")
        sb.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n")
        // PDF/A identification
        sb.append("<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n")
        /**
         * The part and conformance are fixed literals and do not depend on any argument.
         */
        sb.append("<pdfaid:part>3</pdfaid:part>\n")
        sb.append("<pdfaid:conformance>B</pdfaid:conformance>\n")
        sb.append("</rdf:Description>\n")
        // DublinCore
        sb.append("<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n")
        sb.append("<dc:format>application/pdf</dc:format>\n")
        sb.append("<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">")
        sb.append(escapeXml(meta.title)).append("</rdf:li></rdf:Alt></dc:title>\n")
        /**
         * An author of "" or "   " omits dc:creator entirely, whereas dc:title is always written,
         * even when it is empty.
         */
        if (meta.author.isNotBlank()) {
            sb.append("<dc:creator><rdf:Seq><rdf:li>")
            sb.append(escapeXml(meta.author)).append("</rdf:li></rdf:Seq></dc:creator>\n")
        }
        sb.append("</rdf:Description>\n")
        // xmp
        sb.append("<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n")
        sb.append("<xmp:CreatorTool>").append(escapeXml(meta.creatorTool)).append("</xmp:CreatorTool>\n")
        sb.append("<xmp:CreateDate>").append(meta.created).append("</xmp:CreateDate>\n")
        sb.append("<xmp:ModifyDate>").append(meta.modified).append("</xmp:ModifyDate>\n")
        /**
         * MetadataDate takes the same value as ModifyDate.
         */
        sb.append("<xmp:MetadataDate>").append(meta.modified).append("</xmp:MetadataDate>\n")
        sb.append("</rdf:Description>\n")
        // pdf
        sb.append("<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n")
        sb.append("<pdf:Producer>").append(escapeXml(meta.producer)).append("</pdf:Producer>\n")
        sb.append("</rdf:Description>\n")
        // Factur-X extension
        if (fx != null) {
            // These four element names must match the names that the property calls declare below.
            sb.append("<rdf:Description rdf:about=\"\" xmlns:fx=\"").append(FX_NS).append("\">\n")
            sb.append("<fx:DocumentType>").append(escapeXml(fx.documentType)).append("</fx:DocumentType>\n")
            sb.append("<fx:DocumentFileName>").append(escapeXml(fx.fileName)).append("</fx:DocumentFileName>\n")
            sb.append("<fx:Version>").append(escapeXml(fx.version)).append("</fx:Version>\n")
            sb.append("<fx:ConformanceLevel>").append(escapeXml(fx.conformance)).append("</fx:ConformanceLevel>\n")
            sb.append("</rdf:Description>\n")
            sb.append(
                "<rdf:Description rdf:about=\"\" " +
                    "xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\" " +
                    "xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\" " +
                    "xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\">\n"
            )
            // parseType Resource lets the list item carry the schema fields directly as properties
            // of an unnamed node.
            sb.append("<pdfaExtension:schemas>\n<rdf:Bag>\n<rdf:li rdf:parseType=\"Resource\">\n")
            sb.append("<pdfaSchema:schema>Factur-X PDFA Extension Schema</pdfaSchema:schema>\n")
            sb.append("<pdfaSchema:namespaceURI>").append(FX_NS).append("</pdfaSchema:namespaceURI>\n")
            sb.append("<pdfaSchema:prefix>fx</pdfaSchema:prefix>\n")
            sb.append("<pdfaSchema:property>\n<rdf:Seq>\n")
            // The order of these calls sets the order inside rdf:Seq; the names are literals
            // passed without escaping, and only the descriptions are escaped.
            property(sb, "DocumentFileName", "The name of the embedded XML document")
            property(sb, "DocumentType", "The type of the hybrid document in capital letters, e.g. INVOICE or ORDER")
            property(sb, "Version", "The actual version of the standard applying to the embedded XML document")
            property(sb, "ConformanceLevel", "The conformance level of the embedded XML document")
            sb.append("</rdf:Seq>\n</pdfaSchema:property>\n")
            sb.append("</rdf:li>\n</rdf:Bag>\n</pdfaExtension:schemas>\n")
            sb.append("</rdf:Description>\n")
        }
        sb.append("</rdf:RDF>\n")
        sb.append("</x:xmpmeta>\n")
        /**
         * The packet trailer comes after the RDF and xmpmeta close tags, and end="w" marks the
         * packet as writable.
         */
        sb.append("<?xpacket end=\"w\"?>")
        return sb.toString()
    }

    /**
     * Appends one rdf:li per property, with valueType Text and category external fixed for every
     * entry.
     */
    private fun property(sb: StringBuilder, name: String, description: String) {
        sb.append("<rdf:li rdf:parseType=\"Resource\">\n")
        sb.append("<pdfaProperty:name>").append(name).append("</pdfaProperty:name>\n")
        sb.append("<pdfaProperty:valueType>Text</pdfaProperty:valueType>\n")
        sb.append("<pdfaProperty:category>external</pdfaProperty:category>\n")
        sb.append("<pdfaProperty:description>").append(escapeXml(description)).append("</pdfaProperty:description>\n")
        sb.append("</rdf:li>\n")
    }

    /**
     * All escaping of caller text goes through this one function, which delegates to
     * CiiXml.escape.
     */
    private fun escapeXml(s: String): String = CiiXml.escape(s)
}
