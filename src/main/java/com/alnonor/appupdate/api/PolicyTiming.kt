/*
 * Hour intervals for checks, reminders and cache lifetime, defaulting to 6, 24 and 72.
 */
package com.alnonor.appupdate.api

data class PolicyTiming(
    val checkIntervalHours: Int = 6,
    val remindIntervalHours: Int = 24,
    val cacheTtlHours: Int = 72,
)
