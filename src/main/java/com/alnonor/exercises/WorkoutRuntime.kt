/*
 * Holds the app's process-wide workout state in a singleton. initialize runs once and builds the
 * speech coach, a streak runtime backed by shared preferences and a plan repository, then loads a
 * bundled JSON plan into a WorkoutSession. Compose-observable fields such as activePlan,
 * configurationError, musicMode and the session let the UI recompose when a plan changes.
 * refreshPublishedConfig can later swap in a plan fetched from a URL, and installPlan and
 * downloadPlan update the plan list. Every method that uses the repository requires initialize to
 * have run first.
 */
package com.alnonor.exercises

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alnonor.exercises.workout.JsonWorkoutPlanRepository
import com.alnonor.exercises.workout.SharedPreferencesWorkoutStreakRepository
import com.alnonor.exercises.workout.WorkoutPlan
import com.alnonor.exercises.workout.WorkoutPlanRepository
import com.alnonor.exercises.workout.WorkoutSession
import com.alnonor.exercises.workout.WorkoutStatus
import com.alnonor.exercises.workout.WorkoutStreakRuntime

object WorkoutRuntime {
    private const val FIXED_PLAN_ASSET = "workouts/custom-training-config.json"

    private var planRepository: WorkoutPlanRepository? = null
    /**
     * This is backed by Compose state, so readers recompose when activatePlan replaces the
     * session.
     */
    private var currentSession by mutableStateOf<WorkoutSession?>(null)
    private var currentStreakRuntime: WorkoutStreakRuntime? = null
    private var initialized = false
    private var plans by mutableStateOf<List<WorkoutPlan>>(emptyList())

    var activePlan by mutableStateOf<WorkoutPlan?>(null)
        private set
    var configurationError by mutableStateOf<String?>(null)
        private set
    var musicMode by mutableStateOf(MusicMode.NO_TRACK)
        internal set

    lateinit var speechCoach: WorkoutSpeechCoach
        private set

    /**
     * Fails with IllegalArgumentException until initialize has run.
     */
    val streakRuntime: WorkoutStreakRuntime
        get() = requireNotNull(currentStreakRuntime) { "Workout runtime has not been initialized" }

    val session: WorkoutSession
        get() {
            // Reading activePlan records a Compose state read, so callers of session also
            // recompose when a new plan is activated.
            activePlan
            return requireNotNull(currentSession) { "Workout configuration is unavailable" }
        }

    fun initialize(context: Context) {
        if (initialized) return
        // The flag is set before any work, so a later call does not retry an initialize that
        // failed partway.
        initialized = true
        val applicationContext = context.applicationContext
        speechCoach = WorkoutSpeechCoach(applicationContext)
        val streakPreferences = context.getSharedPreferences(
            "workout-streak",
            Context.MODE_PRIVATE,
        )
        currentStreakRuntime = WorkoutStreakRuntime(
            SharedPreferencesWorkoutStreakRepository(streakPreferences),
        )
        planRepository = JsonWorkoutPlanRepository(context)
        // A missing or malformed asset does not throw here. It leaves no session and sets
        // configurationError to the asset path followed by the throwable's message, or a fallback
        // text when the message is null.
        runCatching { loadFixedPlan(context) }
            .onSuccess { plan ->
                activatePlan(plan)
                plans = listOf(plan)
                configurationError = null
            }
            .onFailure { throwable ->
                currentSession = null
                plans = emptyList()
                configurationError =
                    "$FIXED_PLAN_ASSET: ${throwable.message ?: "配置无法读取"}"
            }
    }

    suspend fun refreshPublishedConfig() {
        val repository = requireNotNull(planRepository) {
            "WorkoutRuntime must be initialized before refreshing config"
        }

        // A failed fetch is dropped, and the current session and plan stay unchanged.
        runCatching {
            repository.fetchPublishedConfig(BuildConfig.APP_CONFIG_URL)
        }.onSuccess { plan ->
            // Only replace the session when no workout is in progress
            if (currentSession != null) {
                // A session in any status other than IDLE is kept. Only an idle session, or no
                // session, is replaced.
                if (currentSession?.state?.status == WorkoutStatus.IDLE) {
                    activatePlan(plan)
                }
            } else {
                activatePlan(plan)
            }
        }
    }

    private fun activatePlan(plan: WorkoutPlan) {
        currentSession = WorkoutSession(
            initialPlan = plan,
            onCompleted = { streakRuntime.onWorkoutCompleted() },
        )
        activePlan = plan
        plans = listOf(plan)
        configurationError = null
    }

    fun refreshStreakForToday() {
        streakRuntime.refreshForToday()
    }

    fun loadFixedPlan(context: Context): WorkoutPlan {
        return context.assets.open(FIXED_PLAN_ASSET).bufferedReader(Charsets.UTF_8).use { reader ->
            WorkoutPlan.fromJson(reader.readText())
        }
    }

    fun availablePlans(): List<WorkoutPlan> = plans

    fun installPlan(packageJson: String): WorkoutPlan {
        val repository = requireNotNull(planRepository) {
            "WorkoutRuntime must be initialized before installing plans"
        }
        val plan = repository.install(packageJson)
        // After an install, the list comes from the repository and replaces the single-plan list
        // set by activatePlan.
        plans = repository.availablePlans()
        return plan
    }

    suspend fun downloadPlan(packageUrl: String): WorkoutPlan {
        val repository = requireNotNull(planRepository) {
            "WorkoutRuntime must be initialized before downloading plans"
        }
        val plan = repository.downloadAndInstall(packageUrl)
        plans = repository.availablePlans()
        return plan
    }

    fun selectPlan(planId: String) {
        // Nothing is switched here. It only checks that the id matches the current session's plan,
        // and session itself throws when no session exists.
        require(planId == session.plan.id) { "Only the fixed workout plan can be selected" }
    }

    fun speak(messages: List<String>) {
        // Messages are handed to the coach one at a time, in list order.
        messages.forEach { speechCoach.speak(it) }
    }

    fun stopSpeech() {
        speechCoach.stopSpeech()
    }
}
