/*
 * Converts StoredUpdateState to and from a JSON object with fixed field names and storageVersion
 * always 1. Nested records use paired private encode/decode overloads (clock, source, target), and
 * policies are delegated to PolicyJsonDecoder in both directions. Decoding relies on getJSONObject
 * and require checks, so a missing required object or an out-of-range value throws JSONException
 * or IllegalArgumentException, which the store reports as invalid data.
 */
package com.alnonor.appupdate.storage

import com.alnonor.appupdate.api.CachedPolicy
import com.alnonor.appupdate.api.ClockEvidence
import com.alnonor.appupdate.api.DownloadRef
import com.alnonor.appupdate.api.SourceEvidence
import com.alnonor.appupdate.api.StoredUpdateState
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.VerifiedArtifact
import com.alnonor.appupdate.repository.PolicyJsonDecoder
import com.alnonor.appupdate.repository.optionalObject
import com.alnonor.appupdate.repository.strictBoolean
import com.alnonor.appupdate.repository.strictInt
import com.alnonor.appupdate.repository.strictLong
import com.alnonor.appupdate.repository.strictString
import org.json.JSONObject
import kotlin.sequences.asSequence

internal object UpdateStateJson {
    /**
     * org.json's put with a null value removes the key, so absent optional parts are omitted
     * rather than written as JSON null.
     */
    fun encode(s: StoredUpdateState): String = JSONObject().put("storageVersion", 1).put("generation", s.generation)
        .put("cached", s.cached?.let { JSONObject().put("policy", PolicyJsonDecoder.encode(it.policy)).put("evidence", source(it.evidence)) })
        .put("reminders", JSONObject().apply { s.reminders.forEach { (k, v) -> put(k.toString(), clock(v)) } })
        .put("pendingDownload", s.pendingDownload?.let(::target))
        .put("download", s.download?.let { JSONObject().put("id", it.id).put("artifactKey", it.artifactKey).put("ownedPath", it.ownedPath) })
        .put("verified", s.verified?.let { JSONObject().put("artifactKey", it.artifactKey).put("ownedPath", it.ownedPath) })
        .toString()
    fun decode(text: String): StoredUpdateState {
        val o = JSONObject(text)
        require(o.strictInt("storageVersion") == 1)
        // Required even when empty; encode always writes it, and getJSONObject throws
        // JSONException if it is missing.
        val reminders = o.getJSONObject("reminders")
        return StoredUpdateState(
            cached = o.optionalObject("cached")?.let { CachedPolicy(PolicyJsonDecoder.fromJson(it.getJSONObject("policy")), source(it.getJSONObject("evidence"))) },
            reminders = reminders.keys().asSequence().associate { key -> key.toLong().also { require(it > 0L) } to clock(reminders.getJSONObject(key)) },
            pendingDownload = o.optionalObject("pendingDownload")?.let(::target),
            download = o.optionalObject("download")?.let { DownloadRef(it.strictLong("id"), it.strictString("artifactKey"), it.strictString("ownedPath")) },
            verified = o.optionalObject("verified")?.let { VerifiedArtifact(it.strictString("artifactKey"), it.strictString("ownedPath")) },
            generation = o.strictLong("generation").also { require(it >= 0L) },
        )
    }
    private fun clock(t: ClockEvidence) = JSONObject().put("wallMillis", t.wallMillis).put("elapsedMillis", t.elapsedMillis).put("bootId", t.bootId)
    private fun clock(o: JSONObject) = ClockEvidence(
        o.strictLong("wallMillis"),
        o.strictLong("elapsedMillis"),
        if (o.has("bootId") && !o.isNull("bootId")) o.strictString("bootId") else null,
    )
    private fun source(s: SourceEvidence) = JSONObject().put("trusted", s.trusted).put("receivedAt", clock(s.receivedAt)).put("serverMillis", s.serverMillis)
    private fun source(o: JSONObject) = SourceEvidence(
        o.strictBoolean("trusted"),
        clock(o.getJSONObject("receivedAt")),
        if (o.has("serverMillis") && !o.isNull("serverMillis")) o.strictLong("serverMillis") else null,
    )
    private fun target(t: TrustedTarget) = JSONObject().put("policy", PolicyJsonDecoder.encode(t.policy)).put("artifactKey", t.artifactKey)
    private fun target(o: JSONObject) = TrustedTarget(PolicyJsonDecoder.fromJson(o.getJSONObject("policy")), o.strictString("artifactKey"))
}
