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
        /** Reads a plan strictly: a missing key or a wrong type throws JSONException. */
        fun fromJson(text: String): WorkoutPlan {
            val json = JSONObject(text)
            val items = json.getJSONArray("exercises")
            return WorkoutPlan(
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
        }
    }
}
