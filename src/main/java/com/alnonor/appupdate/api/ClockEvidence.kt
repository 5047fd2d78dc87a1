/*
 * Captures wall-clock millis, elapsed millis and an optional boot id as one reading.
 */
package com.alnonor.appupdate.api

data class ClockEvidence(val wallMillis: Long, val elapsedMillis: Long, val bootId: String?)
