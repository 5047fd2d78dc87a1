/*
 * Maps update policy JSON to UpdatePolicy and back. Every field is read through strict helpers
 * that reject values of the wrong JSON type instead of converting them. decode parses a string,
 * and fromJson walks the nested latestVersion, artifact and policy objects. Any missing key or
 * mismatched type throws, which HttpUpdateRepository reports as INVALID_DATA. encode writes the
 * same key layout that fromJson reads.
 */
package com.alnonor.appupdate.repository

import com.alnonor.appupdate.api.Artifact
import com.alnonor.appupdate.api.LatestVersion
import com.alnonor.appupdate.api.PolicyTiming
import com.alnonor.appupdate.api.UpdatePolicy
import org.json.JSONArray
import org.json.JSONObject

internal object PolicyJsonDecoder {
    fun decode(json: String): UpdatePolicy = fromJson(JSONObject(json))
    internal fun fromJson(o: JSONObject): UpdatePolicy {
        val latest = o.getJSONObject("latestVersion")
        val artifact = o.getJSONObject("artifact")
        val policy = o.getJSONObject("policy")
        val notes = latest.getJSONArray("releaseNotes")
        return UpdatePolicy(
            schemaVersion = o.strictInt("schemaVersion"),
            platform = o.strictString("platform"),
            latestVersion = LatestVersion(
                versionCode = latest.strictLong("versionCode"),
                versionName = latest.strictString("versionName"),
                releaseNotes = List(notes.length()) { i ->
                    val note = notes.get(i)
                    // Each release note must be a JSON string; a number or null in the array fails
                    // the whole decode instead of being turned into text.
                    require(note is String)
                    note
                }
            ),
            minSupportedVersionCode = o.strictLong("minSupportedVersionCode"),
            artifact = Artifact(
                url = artifact.strictString("url"),
                sizeBytes = artifact.strictLong("sizeBytes"),
                sha256 = artifact.strictString("sha256")
            ),
            policy = PolicyTiming(
                checkIntervalHours = policy.strictInt("checkIntervalHours"),
                remindIntervalHours = policy.strictInt("remindIntervalHours"),
                cacheTtlHours = policy.strictInt("cacheTtlHours")
            ),
            issuedAt = o.strictString("issuedAt")
        )
    }

    /**
     * Numbers are written as Int or Long and notes as strings, so fromJson's strict readers accept
     * this output.
     */
    internal fun encode(p: UpdatePolicy): JSONObject = JSONObject()
        .put("schemaVersion", p.schemaVersion)
        .put("platform", p.platform)
        .put(
            "latestVersion",
            JSONObject().put("versionCode", p.latestVersion.versionCode)
                .put("versionName", p.latestVersion.versionName)
                .put("releaseNotes", JSONArray(p.latestVersion.releaseNotes))
        )
        .put("minSupportedVersionCode", p.minSupportedVersionCode)
        .put(
            "artifact",
            JSONObject().put("url", p.artifact.url)
                .put("sizeBytes", p.artifact.sizeBytes)
                .put("sha256", p.artifact.sha256)
        )
        .put(
            "policy",
            JSONObject().put("checkIntervalHours", p.policy.checkIntervalHours)
                .put("remindIntervalHours", p.policy.remindIntervalHours)
                .put("cacheTtlHours", p.policy.cacheTtlHours)
        )
        .put("issuedAt", p.issuedAt)
}

/**
 * Accepts only values that org.json stored as Int or Long. A 3.0 or a "3" is rejected here,
 * whereas getLong would coerce either one.
 */
internal fun JSONObject.strictLong(key: String): Long = when (val value = get(key)) {
    is Int, is Long -> (value as Number).toLong()
    else -> throw IllegalArgumentException("Expected integral $key")
}

internal fun JSONObject.strictInt(key: String): Int = strictLong(key).also {
    // Values outside the Int range, such as 3000000000, fail here instead of wrapping to a
    // negative number in toInt.
    require(it in Int.MIN_VALUE..Int.MAX_VALUE)
}.toInt()

internal fun JSONObject.strictString(key: String): String {
    val value = get(key)
    // Unlike getString, this does not turn a number or boolean into text.
    require(value is String)
    return value
}

/** Reads a Boolean without JSON type coercion. */
internal fun JSONObject.strictBoolean(key: String): Boolean {
    val value = get(key)
    // Only a JSON true or false passes; the string "true" fails.
    require(value is Boolean)
    return value
}

/**
 * Returns null when the key is absent and when it holds JSON null; any other non-object value
 * still throws from getJSONObject.
 */
internal fun JSONObject.optionalObject(key: String): JSONObject? =
    if (has(key) && !isNull(key)) getJSONObject(key) else null
