/*
 * Keeps app settings in one private SharedPreferences file named "prefs", shared by the whole
 * process. It offers typed properties with fixed defaults plus generic accessors that take a key.
 * init must run before any other member, because every member reads the lateinit sp. Every write
 * uses apply(), so the in-memory value changes at once while the disk write happens later. The
 * install id is created on first request and reused until it is removed.
 */
package de.zenvozo.pdf.core

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Base64

/** Gemeinsame SharedPreferences-Abstraktion. */
object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    }

    val raw: SharedPreferences
        get() = sp

    /**
     * Synchronized so that two threads calling this for the first time cannot each create and
     * store a different id. The second caller sees the first caller's value, since apply() updates
     * memory at once.
     */
    @Synchronized
    fun getInstallId(): String {
        sp.getString("installId", null)?.let { return it }
        // 32 random bytes give 256 bits, which encode to 43 URL-safe Base64 characters without
        // padding.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val v = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        sp.edit().putString("installId", v).apply()
        return v
    }

    /**
     * The next getInstallId call then creates and stores a new id.
     */
    fun resetInstallId() { sp.edit().remove("installId").apply() }

    var theme: String
        get() = sp.getString("theme", "dark") ?: "dark"
        set(v) = sp.edit().putString("theme", v).apply()

    var language: String
        get() = sp.getString("language", "") ?: ""
        set(v) = sp.edit().putString("language", v).apply()

    var nightRendering: Boolean
        get() = sp.getBoolean("nightRendering", false)
        set(v) = sp.edit().putBoolean("nightRendering", v).apply()

    /**
     * Assigning null removes the key, so the getter returns null again.
     */
    var defaultFolder: String?
        get() = sp.getString("defaultFolder", null)
        set(v) = sp.edit().putString("defaultFolder", v).apply()

    var scanFilter: String
        get() = sp.getString("scanFilter", "enhance") ?: "enhance"
        set(v) = sp.edit().putString("scanFilter", v).apply()

    var scanPageSize: String
        get() = sp.getString("scanPageSize", "a4") ?: "a4"
        set(v) = sp.edit().putString("scanPageSize", v).apply()

    var scanJpegQuality: Int
        get() = sp.getInt("scanJpegQuality", 85)
        set(v) = sp.edit().putInt("scanJpegQuality", v).apply()

    var signatureNoticeShown: Boolean
        get() = sp.getBoolean("signatureNoticeShown", false)
        set(v) = sp.edit().putBoolean("signatureNoticeShown", v).apply()

    var companyNoticeShown: Boolean
        get() = sp.getBoolean("companyNoticeShown", false)
        set(v) = sp.edit().putBoolean("companyNoticeShown", v).apply()

    var annotationSaveMode: String
        get() = sp.getString("annotationSaveMode", "annotations") ?: "annotations"
        set(v) = sp.edit().putString("annotationSaveMode", v).apply()

    var integritySeal: Boolean
        get() = sp.getBoolean("integritySeal", false)
        set(v) = sp.edit().putBoolean("integritySeal", v).apply()

    fun getString(key: String, def: String? = null): String? = sp.getString(key, def)
    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()
    fun getInt(key: String, def: Int = 0): Int = sp.getInt(key, def)
    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()
    fun getLong(key: String, def: Long = 0L): Long = sp.getLong(key, def)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
    fun getBool(key: String, def: Boolean = false): Boolean = sp.getBoolean(key, def)
    fun putBool(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    /**
     * Removes all given keys in one editor with one apply; no keys means an empty edit.
     */
    fun remove(vararg keys: String) = sp.edit().apply { keys.forEach { remove(it) } }.apply()
    /**
     * This also wipes installId, so the next getInstallId creates a new one.
     */
    fun clearAll() = sp.edit().clear().apply()
}
