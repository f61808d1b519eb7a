/*
 * Keeps the process-wide list of recently opened documents, newest first, as a StateFlow mirrored
 * as JSON in Prefs. Every change calls load first, so stored entries are read once before editing,
 * and save updates flow and storage together. Adding persists a Saf grant; removing, clearing or
 * overflowing releases it.
 */
package de.zenvozo.pdf.core

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

object Recents {
    private val _items = MutableStateFlow<List<RecentFile>>(emptyList())
    val items: StateFlow<List<RecentFile>> = _items

    private const val KEY = "recents"
    private const val MAX = 40
    /**
     * Set once, so later load calls keep in-memory changes instead of rereading Prefs.
     */
    private var loaded = false

    /** Replaces the list with fixed entries, e.g. for previews. */
    internal fun setPreview(list: List<RecentFile>) {
        loaded = true
        _items.value = list
    }

    fun load() {
        if (loaded) return
        loaded = true
        _items.value = parse(Prefs.getString(KEY))
    }

    /**
     * Malformed JSON, or any entry lacking uri, makes the whole list empty.
     */
    private fun parse(s: String?): List<RecentFile> = runCatching {
        val arr = JSONArray(s ?: "[]")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Missing pages reads as 0 and missing size as -1, matching unknown.
            RecentFile(o.getString("uri"), o.optString("name"), o.optLong("at"), o.optInt("pages"), o.optLong("size", -1L))
        }
    }.getOrDefault(emptyList())

    private fun save(list: List<RecentFile>) {
        _items.value = list
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("uri", it.uri).put("name", it.name).put("at", it.openedAt).put("pages", it.pages).put("size", it.size)) }
        Prefs.putString(KEY, arr.toString())
    }

    fun add(context: Context, uri: Uri, name: String, pages: Int = 0) {
        load()
        // Only content URIs are remembered.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return
        Saf.persist(context, uri)
        val fresh = RecentFile(uri.toString(), name, System.currentTimeMillis(), pages, Saf.size(context, uri))
        // A reopened document moves to the front: reopening the third of five entries still leaves
        // five.
        val list = listOf(fresh) + _items.value.filterNot { it.uri == uri.toString() }
        // Entries that fall off the list give up their persisted grant.
        list.drop(MAX).forEach { Saf.release(context, Uri.parse(it.uri)) }
        save(list.take(MAX))
    }

    fun remove(context: Context, uri: String) {
        load()
        Saf.release(context, Uri.parse(uri))
        save(_items.value.filterNot { it.uri == uri })
    }

    fun clear(context: Context) {
        load()
        _items.value.forEach { Saf.release(context, Uri.parse(it.uri)) }
        save(emptyList())
    }
}
