package de.zenvozo.pdf.templates

import java.time.LocalDate

/**
 * Pro-Belegart gefuehrte Nummernfolge `PREFIX-JAHR-ZAEHLER` mit jahrweise
 * fortlaufendem Zaehler. Der Prefix ist frei waehlbar.
 *
 * Der Zaehler wird je Jahr gespeichert; ein Jahr ohne gespeicherten Zaehler
 * beginnt bei `0001`.
 */
class NumberSequence(
    private val storage: NumberStorage,
    /** Beleg-Art, z.B. "RE"/"AN" (Rechnung/Angebot). Teil des Speicher-Schluessels. */
    val kind: String,
    /** Standard-Prefix, falls der Nutzer noch keinen eigenen eingetragen hat. */
    private val defaultPrefix: String,
    private val today: () -> LocalDate = { LocalDate.now() },
    /**
     * Mindeststellenzahl des Zaehlteils. Standard 4 (`RE-2026-0001`); breitere
     * Zaehler werden nicht gekuerzt.
     */
    private val digits: Int = 4,
) {
    /** Der aktuelle Prefix (gespeicherter Nutzer-Prefix oder der Standard). */
    val prefix: String
        get() = storage.getString(prefixKey) ?: defaultPrefix

    // The same key serves every instance of this kind, so a stored prefix is shared by all of
    // them.
    private val prefixKey: String get() = "tpl.num.$kind.prefix"
    // One counter per kind and year, e.g. "tpl.num.RE.2026". A new year finds no entry and starts
    // at 1.
    private fun counterKey(year: Int): String = "tpl.num.$kind.$year"

    /** Speichert [p] als eigenen Prefix. */
    internal fun storePrefix(p: String) {
        storage.putString(prefixKey, p)
    }

    /** Naechster Zaehler des Jahres [year] (Standard: aktuelles Jahr). */
    fun nextCounter(year: Int = today().year): Long =
        synchronized(LOCK) { storage.getLong(counterKey(year)) ?: 1L }

    /** Vorschau, z.B. "RE-2026-0001", ohne Zaehler zu erhoehen. */
    fun peek(): String {
        // The year is read once, so the preview's year and its counter lookup cannot differ at New
        // Year.
        val y = today().year
        return format(prefix, y, nextCounter(y), digits)
    }

    /** Vergibt die naechste Nummer und erhoeht den (jahresgebundenen) Zaehler atomar. */
    fun issue(): String =
        synchronized(LOCK) {
            // Read, increment and write all happen under the lock, so two issue calls in this
            // process never hand out the same counter.
            val y = today().year
            val c = storage.getLong(counterKey(y)) ?: 1L
            // The stored value is the next counter to issue, not the last one issued.
            storage.putLong(counterKey(y), c + 1L)
            format(prefix, y, c, digits)
        }

    /** Setzt die naechste Nummer des Jahres neu (nur dieses Jahr am Ruder). Nie zurueck. */
    fun setNext(next: Long): Boolean =
        synchronized(LOCK) {
            val y = today().year
            val current = storage.getLong(counterKey(y)) ?: 1L
            // Equal to current is accepted and changes nothing. Going backwards would reissue
            // numbers already used. The range is 1..MAX_COUNTER.
            if (next < current || next < 1 || next > MAX_COUNTER) return@synchronized false
            storage.putLong(counterKey(y), next)
            true
        }

    companion object {
        /** Hoechster Zaehler, den [setNext] annimmt (8 Stellen). */
        const val MAX_COUNTER = 99_999_999L

        /**
         * A single lock is shared by all instances, so sequences of different kinds also wait on
         * each other.
         */
        private val LOCK = Any()

        /**
         * `PREFIX-JAHR-ZAEHLER` mit mind. [digits] Stellen (`0001`, breiter bei
         * Bedarf wachsend — Stellen werden nie beschnitten). Leerer/blanker Nutzer-
         * Prefix faellt auf das Muster **ohne Prefix** `JAHR-ZAEHLER`
         * (z.B. `2026-0001`) zurueck.
         */
        fun format(prefix: String, year: Int, counter: Long, digits: Int = 4): String {
            // padStart only pads: 7 with 4 digits gives "0007", and 12345 stays "12345".
            val num = counter.toString().padStart(digits, '0')
            // A blank prefix gives e.g. "2026-0007".
            if (prefix.isBlank()) return "$year-$num"
            return "$prefix-$year-$num"
        }

        /**
         * Bereinigt Eingaben zum Prefix: Grossbuchstaben, nur Buchstaben/Ziffern/`-`/`_`,
         * max. 12 Zeichen, ohne abschliessende `-`/`_`.
         */
        fun cleanPrefix(p: String): String =
            p.trim().uppercase()
                .filter { (it.isLetterOrDigit() || it == '-' || it == '_') }
                .take(12)
                .trimEnd('-', '_')
    }
}
