package de.zenvozo.pdf.templates

import java.io.IOException

/**
 * Minimale Key-Value-Ablage fuer den Nummernkreis: Zaehler als Long, Prefix als String.
 */
interface NumberStorage {
    /**
     * Null means the key is absent. Callers then use counter 1 or the default prefix.
     */
    fun getLong(key: String): Long?
    fun putLong(key: String, value: Long)
    fun getString(key: String): String?
    @Throws(IOException::class)
    fun putString(key: String, value: String)
}
