/*
 * Lists export kinds with MIME type and file extension; two share PDF.
 */
package de.zenvozo.pdf.templates

enum class ExportType(val mime: String, val ext: String) {
    PDF("application/pdf", "pdf"),
    ZUGFERD("application/pdf", "pdf"),
    CII("application/xml", "xml")
}
