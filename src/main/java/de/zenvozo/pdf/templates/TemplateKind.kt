package de.zenvozo.pdf.templates

enum class TemplateKind(
    val apiKind: String,        // kind identifier used by the API
    val defaultPrefix: String,  // default document number prefix: RE-… / AN-…
    val hasItems: Boolean,
    val numbered: Boolean,
) {
    INVOICE("invoice", "RE", true, true),
    OFFER("offer", "AN", true, true),
    DELIVERY("delivery", "LS", true, true),
    ORDER("order", "AB", true, true),
    /**
     * The only kind without a number, so numberedKinds leaves it out.
     */
    LETTER("letter", "BR", false, false),
    RECEIPT("receipt", "QU", false, true),
    ;

    companion object {
        /**
         * Matches the constant name, not apiKind. A null or unknown name gives null.
         */
        fun of(name: String?): TemplateKind? = entries.firstOrNull { it.name == name }

        /** Kinds that carry a document number. */
        val numberedKinds: List<TemplateKind> get() = entries.filter { it.numbered }
    }
}
