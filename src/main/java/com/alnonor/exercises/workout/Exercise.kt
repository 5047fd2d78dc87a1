package com.alnonor.exercises.workout

/** One distinct exercise. [target] is counted repetitions, or seconds when [timed] is true. */
data class Exercise(
    val name: String,
    val target: Int,
    val timed: Boolean = false,
    /** Seconds for one counted repetition of this movement. */
    val repetitionSeconds: Int = 3,
    val instruction: String = "",
    val id: String = "",
)
