package de.zenvozo.pdf.net

import org.json.JSONObject

/**
 * Null-safe JSONObject accessors.
 */

// Null-safe optString: org.json's optString maps JSON-null → the STRING "null",
// not the default. Use this everywhere a key may be absent OR null.
internal fun JSONObject.str(key: String, def: String = ""): String =
    if (isNull(key)) def else optString(key, def)

// Null-safe object accessor.
internal fun JSONObject.obj(key: String): JSONObject? =
    if (isNull(key)) null else optJSONObject(key)

// A count may arrive as a Number or as a Boolean toggle; true counts as 1.
internal fun JSONObject.countOrFlag(key: String): Int = when (val o = opt(key)) {
    is Number -> o.toInt()
    is Boolean -> if (o) 1 else 0
    else -> 0
}

// A flag may come back as a JSON boolean OR a number — read both.
internal fun JSONObject.flag(key: String, def: Boolean = false): Boolean =
    when (val o = opt(key)) {
        is Boolean -> o
        is Number -> o.toInt() != 0
        else -> def
    }
