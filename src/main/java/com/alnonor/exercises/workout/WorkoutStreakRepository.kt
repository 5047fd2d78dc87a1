/*
 * Stores completed-workout date keys; WorkoutStreakRuntime reads them and writes one on each
 * completion.
 */
package com.alnonor.exercises.workout

interface WorkoutStreakRepository {
    fun completedDates(): Set<String>

    fun recordCompletion(localDate: String): Set<String>
}
