/*
 * Records a source result's trust flag, receipt clock evidence and optional server timestamp.
 */
package com.alnonor.appupdate.api

data class SourceEvidence(
    val trusted: Boolean,
    val receivedAt: ClockEvidence,
    val serverMillis: Long?,
)
