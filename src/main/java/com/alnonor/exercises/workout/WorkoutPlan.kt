package com.alnonor.exercises.workout

import org.json.JSONObject

/**
 * A workout plan: its exercises, played [rounds] times, with rests between exercises and between
 * groups. [backgroundMusicId] is a BackgroundMusicCatalog id, or null for no music.
 */
data class WorkoutPlan(
    val id: String,
    val exercises: List<Exercise>,
    val rounds: Int,
    val exerciseRestSeconds: Int,
    val roundRestSeconds: Int,
    val initialCountdownSeconds: Int,
    val backgroundMusicId: String? = null,
) {
    companion object {
        /**
         * Reads a plan strictly: a missing key or a wrong type throws JSONException, a value out of
         * range throws IllegalArgumentException.
         */
        fun fromJson(text: String): WorkoutPlan {
            val json = JSONObject(text)
            val items = json.getJSONArray("exercises")
            val plan = WorkoutPlan(
                id = json.getString("id"),
                exercises = List(items.length()) { index ->
                    val item = items.getJSONObject(index)
                    Exercise(
                        name = item.getString("name"),
                        target = item.getInt("target"),
                        timed = item.optBoolean("timed", false),
                        repetitionSeconds = item.optInt("repetitionSeconds", 3),
                        instruction = item.optString("instruction", ""),
                        id = item.optString("id", ""),
                    )
                },
                rounds = json.getInt("rounds"),
                exerciseRestSeconds = json.getInt("exerciseRestSeconds"),
                roundRestSeconds = json.getInt("roundRestSeconds"),
                initialCountdownSeconds = json.getInt("initialCountdownSeconds"),
                backgroundMusicId = if (json.isNull("backgroundMusicId")) null else json.getString("backgroundMusicId"),
            )
            require(plan.id.isNotBlank()) { "Workout plan id is blank" }
            require(plan.exercises.isNotEmpty()) { "Workout plan has no exercises" }
            require(plan.exercises.all { it.name.isNotBlank() && it.target > 0 && it.repetitionSeconds > 0 }) {
                "Workout plan has an invalid exercise"
            }
            require(plan.rounds > 0) { "Workout plan needs at least one round" }
            require(plan.exerciseRestSeconds >= 0 && plan.roundRestSeconds >= 0 && plan.initialCountdownSeconds >= 0) {
                "Workout plan has a negative duration"
            }
            return plan
        }
    }
}
