/*
 * Immutable state of one workout session; the defaults describe an idle session in a three-second
 * countdown of group 1.
 */
package com.alnonor.exercises.workout

data class WorkoutSnapshot(
    val status: WorkoutStatus = WorkoutStatus.IDLE,
    val phase: WorkoutPhase = WorkoutPhase.COUNTDOWN,
    val group: Int = 1,
    val exerciseIndex: Int = 0,
    val count: Int = 0,
    val remainingSeconds: Int = 3,
    val repetitionElapsedSeconds: Int = 0,
)
