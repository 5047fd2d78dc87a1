/*
 * Holds the current streak snapshot as Compose state. It recomputes the snapshot from the
 * repository and today's key on creation, after each recorded completion and on refreshForToday.
 */
package com.alnonor.exercises.workout

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WorkoutStreakRuntime(
    private val repository: WorkoutStreakRepository,
    private val todayProvider: () -> String = ::currentLocalDateKey,
) {
    /**
     * Computed during construction, so the repository must already be readable when this object is
     * created.
     */
    var snapshot by mutableStateOf(calculateSnapshot())
        private set

    fun onWorkoutCompleted() {
        // The returned set is ignored; the refresh rereads completedDates from the repository.
        repository.recordCompletion(todayProvider())
        refreshForToday()
    }

    fun refreshForToday() {
        snapshot = calculateSnapshot()
    }

    private fun calculateSnapshot(): WorkoutStreakSnapshot =
        WorkoutStreakCalculator.calculate(
            completedDates = repository.completedDates(),
            today = todayProvider(),
        )

    private companion object {
        // Formats in the device's default time zone, giving the local calendar date as a label
        // that the calculator then reads in UTC.
        fun currentLocalDateKey(): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
    }
}
