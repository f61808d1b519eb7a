package de.zenvozo.pdf.templates

import java.io.IOException
import java.time.LocalDate

/**
 * Binds every [TemplateKind] to its own NumberSequence over one NumberStorage
 * (the template's API kind is the namespace) and validates prefixes across
 * kinds, so two kinds never share a prefix.
 */
class NumberRegistry(
    private val storage: NumberStorage,
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    // A fresh sequence each call, so all state lives in storage under apiKind.
    fun sequence(kind: TemplateKind) =
        NumberSequence(storage, kind.apiKind, kind.defaultPrefix, today)

    /** Outcome of a prefix write. */
    enum class PrefixResult {
        OK,        // stored (possibly normalized to "")
        INVALID,   // had characters, but nothing invoice-number-safe remained
        DUPLICATE, // another numbered template already uses this prefix
    }

    /**
     * Persist a prefix for [kind]: normalized first, rejected if another
     * numbered kind already resolves to the same prefix (ignoring case).
     */
    @Throws(IOException::class)
    fun setPrefix(kind: TemplateKind, raw: String): PrefixResult {
        val clean = NumberSequence.cleanPrefix(raw)
        // Blank input clears the prefix to "". Only non-blank input that cleans to nothing is
        // INVALID.
        if (raw.isNotBlank() && clean.isEmpty()) return PrefixResult.INVALID
        for (other in TemplateKind.numberedKinds) {
            // This also matches "", so two kinds cannot both end up with an empty prefix.
            if (other != kind && sequence(other).prefix.equals(clean, ignoreCase = true))
                return PrefixResult.DUPLICATE
        }
        // Nothing is written unless every other kind passed the duplicate check.
        sequence(kind).storePrefix(clean)
        return PrefixResult.OK
    }
}
