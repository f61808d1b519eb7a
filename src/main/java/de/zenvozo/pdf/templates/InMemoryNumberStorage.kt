/*
 * Keeps values in a map; the getters return null when a key is missing or holds the other type.
 */
package de.zenvozo.pdf.templates

class InMemoryNumberStorage : NumberStorage {
    private val data = HashMap<String, Any>()
    override fun getLong(key: String): Long? = data[key] as? Long
    override fun putLong(key: String, value: Long) { data[key] = value }
    override fun getString(key: String): String? = data[key] as? String
    override fun putString(key: String, value: String) { data[key] = value }
}
