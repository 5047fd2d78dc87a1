/*
 * Holds a year and a 1-based month, with month arithmetic and a display label.
 */
package com.alnonor.exercises.workout

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

internal data class CalendarMonth(val year: Int, val month: Int) {
    init {
        require(month in 1..12)
    }

    /**
     * Works at day 1 in a UTC calendar, so Calendar carries year rollover: 2024-12 offset 1 gives
     * 2025-1, offset -12 gives 2023-12.
     */
    fun offset(months: Int): CalendarMonth =
        Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT)
            .apply { clear(); set(year, month - 1, 1); add(Calendar.MONTH, months) }
            .let { CalendarMonth(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1) }

    fun label(): String = "${year}年${month}月"

    companion object {
        /**
         * Uses the device's default time zone, unlike offset.
         */
        fun current(): CalendarMonth =
            Calendar.getInstance().let { CalendarMonth(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1) }
    }
}
