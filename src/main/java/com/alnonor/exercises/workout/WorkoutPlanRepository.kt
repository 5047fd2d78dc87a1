package com.alnonor.exercises.workout

/** Plans bundled with the app or installed from JSON, and the plan the user selected. */
interface WorkoutPlanRepository {
    fun availablePlans(): List<WorkoutPlan>

    fun install(packageJson: String): WorkoutPlan

    suspend fun downloadAndInstall(packageUrl: String): WorkoutPlan

    suspend fun fetchPublishedConfig(apiUrl: String): WorkoutPlan

    fun select(planId: String): WorkoutPlan

    fun selectedPlan(): WorkoutPlan
}
