/*
 * Keeps the share list in memory as a StateFlow, reading it from a JSON file through Secure on
 * first use and rewriting that file after each change. Every mutating method is synchronized and
 * calls load first, so a change merges into saved entries instead of overwriting them.
 */
package de.zenvozo.pdf.share

import android.content.Context

import de.zenvozo.pdf.core.Secure

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local mirror of the user's shares, persisted as JSON through [Secure]
 * in internal storage.
 */
object ShareStore {

    private val _items = MutableStateFlow<List<ShareEntry>>(emptyList())
    val items: StateFlow<List<ShareEntry>> = _items

    @Volatile private var loaded = false

    private fun file(ctx: Context): File = File(ctx.filesDir, "shares.json")

    @Synchronized
    fun load(ctx: Context) {
        if (loaded) return
        // Set before reading, so a missing or unreadable file is not retried and the list stays
        // empty.
        loaded = true
        val bytes = Secure.readFile(file(ctx)) ?: return
        _items.value = fromJson(String(bytes, Charsets.UTF_8))
    }

    @Synchronized
    fun add(ctx: Context, e: ShareEntry) {
        load(ctx)
        // The new entry goes first and replaces any entry with the same id, e.g. adding b to [a,
        // b] gives [b, a].
        save(ctx, listOf(e) + _items.value.filterNot { it.id == e.id })
    }

    @Synchronized
    fun remove(ctx: Context, id: String) {
        load(ctx)
        save(ctx, _items.value.filterNot { it.id == id })
    }

    /** Wipe the local store; shares on the server are not touched. */
    @Synchronized
    fun clearLocal(ctx: Context) {
        _items.value = emptyList()
        file(ctx).delete()
        // Lets the next add or remove load again, which finds no file and starts empty.
        loaded = false
    }

    private fun save(ctx: Context, list: List<ShareEntry>) {
        _items.value = list
        // An empty list removes the file rather than writing an empty array.
        if (list.isEmpty()) file(ctx).delete()
        else Secure.writeFile(file(ctx), toJson(list).toByteArray(Charsets.UTF_8))
    }

    fun toJson(list: List<ShareEntry>): String {
        val a = JSONArray()
        list.forEach { s ->
            a.put(JSONObject()
                .put("id", s.id).put("name", s.name).put("url", s.link)
                .put("deleteToken", s.deleteToken).put("expiresAt", s.expiresAt)
                .put("createdAt", s.createdAt).put("size", s.size))
        }
        return a.toString()
    }

    /**
     * Malformed JSON gives an empty list. Non-object items and entries with a blank id are
     * skipped, and a missing size becomes -1.
     */
    fun fromJson(s: String): List<ShareEntry> = runCatching {
        val a = JSONArray(s)
        buildList {
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val e = ShareEntry(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    link = o.optString("url"),
                    deleteToken = o.optString("deleteToken"),
                    expiresAt = o.optString("expiresAt"),
                    createdAt = o.optLong("createdAt"),
                    size = o.optLong("size", -1)
                )
                if (e.id.isNotBlank()) add(e)
            }
        }
    }.getOrDefault(emptyList())
}
