@file:JvmName("PolicyJsonDecoderKt")

package com.alnonor.appupdate.repository

import org.json.JSONObject

/**
 * Only Int or Long values pass. A value of 5.0 or "5" is rejected, not coerced.
 */
internal fun JSONObject.strictLong(key: String): Long = when (val value = get(key)) {
    is Int, is Long -> (value as Number).toLong()
    else -> throw IllegalArgumentException("Expected integral $key")
}

internal fun JSONObject.strictInt(key: String): Int = strictLong(key).also {
    // A value of 3000000000 passes strictLong but fails here instead of wrapping in toInt.
    require(it in Int.MIN_VALUE..Int.MAX_VALUE)
}.toInt()

internal fun JSONObject.strictString(key: String): String {
    val value = get(key)
    // JSONObject.NULL and numbers are rejected.
    require(value is String)
    return value
}

/** Reads a Boolean without JSON type coercion. */
internal fun JSONObject.strictBoolean(key: String): Boolean {
    val value = get(key)
    require(value is Boolean)
    return value
}

internal fun JSONObject.optionalObject(key: String): JSONObject? =
    if (has(key) && !isNull(key)) getJSONObject(key) else null
