/*
 * Lists the stages a workout session moves through, ending at COMPLETE.
 */
package com.alnonor.exercises.workout

enum class WorkoutPhase { COUNTDOWN, REPETITIONS, PLANK, REST, SET_REST, COMPLETE }
