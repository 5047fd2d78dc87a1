/*
 * Result of WorkoutStreakCalculator; completedDates holds only valid keys, in ascending date
 * order.
 */
package com.alnonor.exercises.workout

data class WorkoutStreakSnapshot(
    val completedDates: Set<String>,
    val currentStreak: Int,
    val totalCompletedDays: Int,
    val earnedMilestones: Set<Int>,
    val todayCompleted: Boolean,
)
