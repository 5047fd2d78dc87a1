/*
 * Stores workout completion date keys as a string set in shared preferences. Any key that fails
 * WorkoutStreakCalculator.isValidDateKey is dropped on read.
 */
package com.alnonor.exercises.workout

import android.content.SharedPreferences

/** Private on-device persistence for local-calendar workout completion dates. */
internal class SharedPreferencesWorkoutStreakRepository(
    private val preferences: SharedPreferences,
) : WorkoutStreakRepository {
    override fun completedDates(): Set<String> {
        val stored = try {
            preferences.getStringSet(COMPLETED_DATES_KEY, emptySet())?.toSet().orEmpty()
        } catch (_: ClassCastException) {
            // Remove incompatible stored data instead of failing.
            preferences.edit().remove(COMPLETED_DATES_KEY).apply()
            emptySet()
        }
        // Filtering on every read hides malformed entries without rewriting storage.
        return stored.filterTo(linkedSetOf()) { WorkoutStreakCalculator.isValidDateKey(it) }
    }

    override fun recordCompletion(localDate: String): Set<String> {
        // An invalid key is ignored, nothing is written, and the current valid set is returned.
        if (!WorkoutStreakCalculator.isValidDateKey(localDate)) return completedDates()
        // Adding a date that is already recorded leaves the set unchanged, so repeated calls for
        // the same day are harmless.
        val dates = completedDates() + localDate
        preferences.edit().putStringSet(COMPLETED_DATES_KEY, dates.toSet()).apply()
        return dates
    }

    companion object {
        const val COMPLETED_DATES_KEY = "completed-workout-local-dates"
    }
}
