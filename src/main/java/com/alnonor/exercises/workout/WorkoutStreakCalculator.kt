/*
 * Turns a set of yyyy-MM-dd date keys into streak statistics. Each key is parsed in UTC to a whole
 * day number, and invalid keys are dropped. The current streak, longest streak and milestones are
 * then counted on the sorted day numbers.
 */
package com.alnonor.exercises.workout

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object WorkoutStreakCalculator {
    private const val MILESTONE_INTERVAL = 15
    private const val DAY_MILLIS = 86_400_000L

    fun isValidDateKey(key: String): Boolean = dayNumber(key) != null

    fun calculate(completedDates: Set<String>, today: String): WorkoutStreakSnapshot {
        // Invalid keys are dropped and duplicates merge; countLongest relies on the ascending
        // order of this set.
        val normalizedDayNumbers = completedDates
            .mapNotNull(::dayNumber)
            .toSortedSet()
        val normalizedDates = normalizedDayNumbers
            .mapTo(linkedSetOf(), ::dateKey)
        val todayDayNumber = dayNumber(today)
        val todayCompleted = todayDayNumber?.let(normalizedDayNumbers::contains) ?: false
        // An unfinished today does not break the streak, so counting starts from yesterday; e.g.
        // days 10 and 11 done with today 12 gives 2.
        val currentStreakStart = todayDayNumber?.let { if (todayCompleted) it else it - 1L }
        val currentStreak = currentStreakStart?.let { start ->
            var streak = 0
            var cursor = start
            while (cursor in normalizedDayNumbers) {
                streak++
                cursor -= 1L
            }
            streak
        } ?: 0
        val longestStreak = countLongest(normalizedDayNumbers)
        // Milestones are the multiples of 15 up to the longest streak, so a longest streak of 31
        // earns {15, 30}.
        val earnedMilestones = if (longestStreak < MILESTONE_INTERVAL) {
            emptySet()
        } else {
            (MILESTONE_INTERVAL..longestStreak step MILESTONE_INTERVAL).toSet()
        }
        return WorkoutStreakSnapshot(
            completedDates = normalizedDates,
            currentStreak = currentStreak,
            totalCompletedDays = normalizedDayNumbers.size,
            earnedMilestones = earnedMilestones,
            todayCompleted = todayCompleted,
        )
    }

    private fun countLongest(dayNumbers: Set<Long>): Int {
        var longest = 0
        var current = 0
        var previous: Long? = null
        for (day in dayNumbers) {
            // A run grows only when this day directly follows the previous one; any gap restarts
            // it at 1.
            current = if (previous != null && day == previous + 1L) current + 1 else 1
            longest = maxOf(longest, current)
            previous = day
        }
        return longest
    }

    // Accepts only keys that parse completely and format back to the same text.
    private fun dayNumber(key: String): Long? {
        val formatter = formatter()
        val position = ParsePosition(0)
        val parsed = formatter.parse(key, position) ?: return null
        if (position.index != key.length || formatter.format(parsed) != key) return null
        // UTC midnight is an exact multiple of a day, so this division yields a whole day count
        // since the epoch.
        return parsed.time / DAY_MILLIS
    }

    private fun dateKey(dayNumber: Long): String = formatter().format(Date(dayNumber * DAY_MILLIS))

    private fun formatter(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
            // Strict parsing rejects out-of-range fields instead of rolling them over, and UTC
            // avoids daylight-saving shifts between keys.
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
}
