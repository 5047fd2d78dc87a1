/*
 * Robolectric tests of workout plans through WorkoutRuntime and JsonWorkoutPlanRepository.
 * PublishedPlanTest fetches the published plan from BackendStub over HTTPS on loopback. It trusts
 * the stub's certificate by swapping the default socket factory, then checks that the plan stays
 * active after the stub is stopped. WorkoutPlansTest installs plans from JSON strings and checks
 * which files reach the plans folder and which ids can be selected. Both classes register
 * RenamingLinux so that file renames work under Robolectric.
 */
package com.alnonor.exercises

import BackendStub
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alnonor.exercises.workout.JsonWorkoutPlanRepository
import java.io.File
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/** The phone renames files in place; Robolectric leaves the native rename behind Os.rename empty. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class RenamingLinux : ShadowLinux() {
    @Implementation
    fun rename(oldPath: String, newPath: String) {
        // The rename is done through java.io.File. check turns a false result into an
        // IllegalStateException, so a rename that did nothing cannot pass silently.
        check(File(oldPath).renameTo(File(newPath)))
    }
}

/** Refreshing the published plan: the one from the backend stand-in replaces the bundled one. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [RenamingLinux::class])
class PublishedPlanTest {
    /**
     * Holds the stub's keystore and trust store; JUnit deletes the folder after the test.
     */
    @get:Rule val temp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun publishedPlanReplacesTheBundledOneWhileIdleAndStaysWhenTheBackendIsGone() {
        val config = URL(BuildConfig.APP_CONFIG_URL)
        check(config.host == "127.0.0.1") { "run the tests with -Ploopback, as the README says" }
        WorkoutRuntime.initialize(app)
        // Before any refresh, the bundled plan is active and no configuration error is recorded.
        assertEquals("custom-training", WorkoutRuntime.activePlan?.id)
        assertNull(WorkoutRuntime.configurationError)

        val stub = BackendStub.start(config.port, File("stubs/release.properties").toPath(), File("stubs/plan.json").toPath(), temp.newFolder().toPath())
        // The previous factory is restored in finally, so later tests in the same JVM no longer
        // trust the stub's certificate.
        val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.socketFactory())
        try {
            runBlocking { WorkoutRuntime.refreshPublishedConfig() }
            assertEquals("published-plan", WorkoutRuntime.session.plan.id)
            // After the refresh, the published plan is the only one listed; the bundled plan no
            // longer appears.
            assertEquals(listOf("published-plan"), WorkoutRuntime.availablePlans().map { it.id })
            // downloadPlan installs it too: the installed copy is listed beside the bundled plan.
            runBlocking { WorkoutRuntime.downloadPlan(BuildConfig.APP_CONFIG_URL) }
            assertEquals(setOf("published-plan", "custom-training"), WorkoutRuntime.availablePlans().map { it.id }.toSet())
        } finally {
            stub.stop()
            HttpsURLConnection.setDefaultSSLSocketFactory(previous)
        }
        // The stub is stopped at this point, so this refresh cannot connect. The published plan
        // must stay active, and the failure must leave no configuration error.
        runBlocking { WorkoutRuntime.refreshPublishedConfig() }
        assertEquals("published-plan", WorkoutRuntime.activePlan?.id)
        assertNull(WorkoutRuntime.configurationError)
    }
}

/** Installed plans are listed and selected; malformed ones never reach disk. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RenamingLinux::class])
class WorkoutPlansTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A minimal valid plan: one round with a single exercise, which installPlan accepts.
     */
    private val evening = """{"id":"evening","rounds":1,"exerciseRestSeconds":5,"roundRestSeconds":0,""" +
        """"initialCountdownSeconds":3,"exercises":[{"name":"深蹲","target":10}]}"""

    @Test
    fun installedPlansAreListedAndSelectedAndBadOnesNeverReachDisk() {
        WorkoutRuntime.initialize(app)
        assertEquals("evening", WorkoutRuntime.installPlan(evening).id)
        // Listing order puts the newly installed plan ahead of the bundled one.
        assertEquals(listOf("evening", "custom-training"), WorkoutRuntime.availablePlans().map { it.id })

        // Truncated JSON fails at parsing with JSONException, while the id "../x" fails with
        // IOException. Afterwards only evening.json exists in workout-plans and no x.json exists
        // in filesDir, so neither rejected plan wrote a file.
        assertThrows(JSONException::class.java) { WorkoutRuntime.installPlan("{\"id\":\"broken\"") }
        assertThrows(IOException::class.java) { WorkoutRuntime.installPlan(evening.replace("\"evening\"", "\"../x\"")) }
        assertEquals(listOf("evening.json"), File(app.filesDir, "workout-plans").list()!!.toList())
        assertEquals(false, File(app.filesDir, "x.json").exists())

        // Only the running plan can be selected through the runtime.
        WorkoutRuntime.selectPlan("custom-training")
        assertThrows(IllegalArgumentException::class.java) { WorkoutRuntime.selectPlan("evening") }

        val repository = JsonWorkoutPlanRepository(app)
        // The repository reads the same storage and reports evening as selected, even though the
        // runtime has just selected custom-training.
        assertEquals("evening", repository.selectedPlan().id)
        repository.select("custom-training")
        // A freshly built repository sees the new choice, so select persists it rather than
        // keeping it in memory.
        assertEquals("custom-training", JsonWorkoutPlanRepository(app).selectedPlan().id)
        // Selecting an id that was never installed throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { repository.select("missing") }
    }
}
