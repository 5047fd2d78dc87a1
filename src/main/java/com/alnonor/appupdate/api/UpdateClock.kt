/*
 * Fun interface, so a lambda can supply the current ClockEvidence.
 */
package com.alnonor.appupdate.api

fun interface UpdateClock {
    fun now(): ClockEvidence
}
