/*
 * Loads workout plans from bundled JSON assets and from JSON files installed in a private app
 * directory. It can also download plan JSON over HTTPS, and it stores the chosen plan id in shared
 * preferences. Downloads go through fetchAndInstall, which limits the size and then passes the
 * text to install. install parses before writing, so malformed JSON never reaches disk. Both
 * selection methods re-read every plan through availablePlans, where an installed file wins over
 * an asset with the same id.
 */
package com.alnonor.exercises.workout

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException

internal class JsonWorkoutPlanRepository(context: Context) : WorkoutPlanRepository {
    private val appContext = context.applicationContext
    /**
     * Created at construction if absent; every installed plan file sits directly in this
     * directory.
     */
    private val packageDirectory = File(appContext.filesDir, "workout-plans").apply { mkdirs() }

    override fun availablePlans(): List<WorkoutPlan> {
        // A missing asset list becomes empty, and unreadable or unparsable asset files are skipped
        // instead of failing the whole list.
        val assetPlans = appContext.assets.list("workouts").orEmpty().mapNotNull { fileName ->
            runCatching {
                appContext.assets.open("workouts/$fileName")
                    .bufferedReader(Charsets.UTF_8)
                    .use { WorkoutPlan.fromJson(it.readText()) }
            }.getOrNull()
        }
        val installedPlans = packageDirectory.listFiles { file -> file.extension == "json" }
            .orEmpty()
            .mapNotNull { file -> runCatching { WorkoutPlan.fromJson(file.readText()) }.getOrNull() }

        // Installed plans come first, so distinctBy keeps the installed copy when an asset shares
        // its id.
        return (installedPlans + assetPlans).distinctBy { it.id }
    }

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    override fun install(packageJson: String): WorkoutPlan {
        val plan = WorkoutPlan.fromJson(packageJson)
        // The plan id becomes the file name; packageFile refuses ids that would resolve outside
        // the plan directory.
        val target = packageFile("${plan.id}.json")
        val temporary = packageFile("${plan.id}.json.tmp")
        // Writing a temporary file and then renaming it replaces the target in one step, so
        // readers never see a half-written plan.
        temporary.writeText(packageJson)
        Os.rename(temporary.absolutePath, target.absolutePath)
        return plan
    }

    private fun packageFile(name: String): File {
        val base = packageDirectory.canonicalFile
        val file = File(base, name).canonicalFile
        // Canonical paths collapse .. and separators, so an id like ../x or a/b resolves to a
        // parent other than base and is refused.
        if (file.parentFile != base) {
            throw IOException("Invalid workout package id")
        }
        return file
    }

    override suspend fun downloadAndInstall(packageUrl: String): WorkoutPlan =
        withContext(Dispatchers.IO) { fetchAndInstall(packageUrl) }

    override suspend fun fetchPublishedConfig(apiUrl: String): WorkoutPlan =
        withContext(Dispatchers.IO) { fetchAndInstall(apiUrl) }

    private fun fetchAndInstall(apiUrl: String): WorkoutPlan {
        val url = URL(apiUrl)
        // Only https URLs pass; any other scheme throws IllegalArgumentException before a
        // connection is opened.
        require(url.protocol.equals("https", ignoreCase = true)) {
            "Workout config URL must use HTTPS"
        }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            instanceFollowRedirects = false
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            val responseCode = connection.responseCode
            check(responseCode == HttpURLConnection.HTTP_OK) {
                "Workout config request failed (HTTP $responseCode)"
            }
            // contentLengthLong is -1 when the length is unknown, which passes here; the loop
            // below still caps the bytes actually read.
            if (connection.contentLengthLong > MAX_PACKAGE_BYTES) {
                throw IllegalStateException("Workout config is too large")
            }
            val packageJson = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Counting bytes as they arrive makes an oversized body fail after about 1 MiB
                    // of reading, without buffering the whole body.
                    if (total > MAX_PACKAGE_BYTES) {
                        throw IllegalArgumentException("Workout config is too large")
                    }
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
            // install parses and writes the file, and the plan is returned only after both
            // succeed.
            return install(packageJson)
        } finally {
            // Runs on success and on every throw, including status and size failures.
            connection.disconnect()
        }
    }

    override fun select(planId: String): WorkoutPlan {
        val plan = availablePlans().firstOrNull { it.id == planId }
            ?: throw IllegalArgumentException("Workout package not found: $planId")
        appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(ACTIVE_PLAN_ID, plan.id)
            .apply()
        return plan
    }

    override fun selectedPlan(): WorkoutPlan {
        val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val activePlanId = preferences.getString(ACTIVE_PLAN_ID, null)
        // Falls back to the first plan when no id is stored or the stored id no longer matches a
        // plan. first throws NoSuchElementException if no plan loads at all.
        return availablePlans().firstOrNull { it.id == activePlanId } ?: availablePlans().first()
    }

    companion object {
        private const val PREFERENCES = "workout-plans"
        private const val ACTIVE_PLAN_ID = "active-plan-id"
        /**
         * 1 MiB, checked against both the declared length and the bytes actually read.
         */
        private const val MAX_PACKAGE_BYTES = 1_048_576
    }
}
