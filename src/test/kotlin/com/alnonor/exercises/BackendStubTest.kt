/*
 * Starts a backend stub on loopback over HTTPS, fed by a temporary APK, a release.properties file
 * and a plan JSON, then checks it through the app's own plan repository, update repository and
 * policy validator. Setup must replace the process-wide default HTTPS socket factory with the
 * stub's so the app's connections reach it, and teardown stops the stub and puts the saved factory
 * back. The update test rewrites the release file between fetches, so each fetch reflects the file
 * as it stands at that moment.
 */
package com.alnonor.exercises

import BackendStub
import com.alnonor.appupdate.api.ClockEvidence
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.FetchResult
import com.alnonor.appupdate.api.UpdateClock
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateRequest
import com.alnonor.appupdate.policy.PolicyValidator
import com.alnonor.appupdate.policy.ValidationResult
import com.alnonor.appupdate.repository.HttpUpdateRepository
import com.alnonor.exercises.workout.JsonWorkoutPlanRepository
import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/** Starts stubs/BackendStub.java on loopback and talks to it through the app's own code. */
@RunWith(RobolectricTestRunner::class)
// The JDK's own TLS on both ends, so no native TLS library is needed on Arm or x86.
@ConscryptMode(ConscryptMode.Mode.OFF)
class BackendStubTest {
    @get:Rule val temp = TemporaryFolder()
    private lateinit var stub: BackendStub
    private lateinit var release: File
    private lateinit var apk: File
    private var previousFactory: SSLSocketFactory? = null

    @Before
    fun start() {
        // Fixed, arbitrary bytes, so the served size and SHA-256 can be checked against the file:
        // byte 37 is 37 * 7 = 259, which truncates to 3.
        apk = temp.newFile("app.apk").apply { writeBytes(ByteArray(4321) { (it * 7).toByte() }) }
        release = temp.newFile("release.properties")
        // A minimum of 2 is below the offered versionCode 7, so the first validation is expected
        // to be accepted.
        writeRelease(minSupported = 2)
        val plan = temp.newFile("plan.json").apply {
            writeText(
                """{"id":"published-plan","exercises":[{"name":"Lunges","target":8}],"rounds":1,""" +
                    """"exerciseRestSeconds":15,"roundRestSeconds":40,"initialCountdownSeconds":3,""" +
                    """"backgroundMusicId":null}"""
            )
        }
        // The URLs below read the port back through stub.port() and do not reuse the 0 passed
        // here.
        stub = BackendStub.start(0, release.toPath(), plan.toPath(), temp.newFolder("keys").toPath())
        // Saved before it is replaced, because the default factory is static for the whole JVM and
        // would otherwise leak into later tests.
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.socketFactory())
    }

    @After
    fun stop() {
        stub.stop()
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory)
    }

    /**
     * The notes value is split on '|' into separate release notes, so "Quicker start|Fixes"
     * becomes two entries.
     */
    private fun writeRelease(minSupported: Int) = release.writeText(
        "apk=app.apk\npackageName=com.alnonor.exercises\nversionCode=7\nversionName=1.0.6\n" +
            "minSupportedVersionCode=$minSupported\nnotes=Quicker start|Fixes\n"
    )

    /**
     * A getter, so the port is read from the running stub on every use.
     */
    private val base get() = "https://127.0.0.1:${stub.port()}/exercises"

    @Test
    fun publishedPlanIsFetchedAndAFetchFailsOnceTheStubIsStopped() {
        val repository = JsonWorkoutPlanRepository(RuntimeEnvironment.getApplication())

        val plan = runBlocking { repository.fetchPublishedConfig("$base/api/config") }

        assertEquals("published-plan", plan.id)
        assertEquals(listOf("Lunges"), plan.exercises.map { it.name })
        assertEquals(15, plan.exerciseRestSeconds)

        // The URL is built while the stub is still running, so the second fetch goes to the same
        // address.
        val url = "$base/api/config"
        stub.stop()
        // runCatching keeps the failure as a value, so the assertion can check that it is an
        // IOException and print the result if it is not.
        val after = runCatching { runBlocking { repository.fetchPublishedConfig(url) } }
        assertTrue(after.toString(), after.exceptionOrNull() is java.io.IOException)
    }

    @Test
    fun updatePolicyIsComputedFromTheReleaseAndCheckedByTheApp() {
        val repository = HttpUpdateRepository(
            endpoint = "$base/api/v1/app-updates/check",
            clock = UpdateClock { ClockEvidence(System.currentTimeMillis(), 0, "1") },
        )
        // The request reports versionCode 6, one below the release's 7, so an update is on offer.
        val request = UpdateRequest("android", "com.alnonor.exercises", "standalone", 6)
        // Each call fetches again, so a call made after the release file is rewritten sees the new
        // values.
        fun validate(): ValidationResult {
            val result = runBlocking { repository.fetch(request) }
            assertTrue(result.toString(), result is FetchResult.Success)
            return PolicyValidator.validate(request, result as FetchResult.Success, setOf("127.0.0.1"))
        }

        val accepted = validate()
        assertTrue(accepted.toString(), accepted is ValidationResult.Accepted)
        val policy = (accepted as ValidationResult.Accepted).target.policy
        // Lowercase hex with two digits per byte, which is the form the policy's sha256 is
        // compared in.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
            .joinToString("") { "%02x".format(it) }
        assertEquals(apk.length(), policy.artifact.sizeBytes)
        assertEquals(sha, policy.artifact.sha256)
        assertEquals(7L, policy.latestVersion.versionCode)
        assertEquals("1.0.6", policy.latestVersion.versionName)
        assertEquals(listOf("Quicker start", "Fixes"), policy.latestVersion.releaseNotes)
        assertEquals(2L, policy.minSupportedVersionCode)
        // The policy's URL serves the very file it describes.
        val served = URL("$base/releases/7.apk").readBytes()
        assertArrayEquals(apk.readBytes(), served)

        // A release whose minimum is above its own version: the app rejects the policy.
        writeRelease(minSupported = 9)
        // With minSupportedVersionCode 9 above versionCode 7, the fetch still succeeds but the
        // validator rejects the policy with INVALID_DATA.
        assertEquals(ValidationResult.Rejected(UpdateError(ErrorCode.INVALID_DATA)), validate())

        // Another app's package is not known to the backend.
        val other = runBlocking { repository.fetch(request.copy(packageName = "com.example.other")) }
        // Only the package name changes, and the fetch comes back as a Failure and not a Success.
        assertTrue(other.toString(), other is FetchResult.Failure)
    }
}
