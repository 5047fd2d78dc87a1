/*
 * Lifecycle states of a workout session, held in WorkoutSnapshot.status.
 */
package com.alnonor.exercises.workout

enum class WorkoutStatus {
    IDLE,
    RUNNING,
    PAUSED,
    ENDED,
    COMPLETED,
}
