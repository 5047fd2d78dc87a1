/*
 * Runs the update manager built by UpdateRuntime.createManager under Robolectric, with
 * DownloadManager, the package manager and APK parsing made to act as on a phone. Each test gets a
 * fake repository that offers a policy or fails as OFFLINE, or a local HTTP server, and drives the
 * manager through check, dispatch and reconcile. Downloads are finished by hand through the shadow
 * request, and the manager sees the result only on its next reconcile. Setup enqueues a foreign
 * download first so update downloads get ids from 1, and teardown clears UpdateRuntime's
 * process-wide instance.
 */
package com.alnonor.appupdate

import android.app.Application
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.alnonor.appupdate.api.Artifact
import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.FetchResult
import com.alnonor.appupdate.api.LatestVersion
import com.alnonor.appupdate.api.PolicyState
import com.alnonor.appupdate.api.PolicyTiming
import com.alnonor.appupdate.api.SourceEvidence
import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateAction
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdatePolicy
import com.alnonor.appupdate.api.UpdateRepository
import com.alnonor.appupdate.api.UpdateRequest
import com.alnonor.appupdate.api.WorkflowState
import com.alnonor.appupdate.download.AndroidDownloadController
import com.alnonor.appupdate.download.DownloadSourcePolicy
import com.alnonor.appupdate.download.SourceCheck
import com.alnonor.appupdate.download.UntrustedDownloadSourceException
import com.alnonor.appupdate.policy.SystemUpdateClock
import com.alnonor.appupdate.repository.HttpUpdateRepository
import com.alnonor.appupdate.repository.PolicyJsonDecoder
import com.alnonor.appupdate.verify.AndroidArtifactVerifier
import com.alnonor.appupdate.verify.ApkIdentity
import com.alnonor.appupdate.verify.ApkIdentityReader
import com.alnonor.appupdate.verify.PlatformApkIdentityReader
import com.alnonor.exercises.update.UpdateRuntime
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowSigningInfo

/** A phone's DownloadManager reports a new request as pending; Robolectric's leaves status 0. */
@Implements(DownloadManager::class)
class PhoneDownloadManager : ShadowDownloadManager() {
    /**
     * Tests then see STATUS_PENDING, a status a phone reports for a new request, instead of 0,
     * which matches no DownloadManager status constant.
     */
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long = super.enqueue(request).also {
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).setStatus(DownloadManager.STATUS_PENDING)
    }
}

/** The phone's package installer, which takes an APK's install intent. */
fun ShadowPackageManager.registerSystemInstaller() {
    // Registers an activity whose filter takes VIEW of a content URI with the APK MIME type, so an
    // install intent built on a FileProvider URI resolves; only the install test calls it.
    val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
    addActivityIfNotPresent(installer)
    addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("content")
        addDataType("application/vnd.android.package-archive")
    })
}

/** The update jobs, from the check to the recovery after a restart, through UpdateRuntime.createManager, with Robolectric's services set up as a phone's. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneDownloadManager::class])
class UpdateJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pm get() = shadowOf(app.packageManager)
    private val dm get() = app.getSystemService(DownloadManager::class.java)!!
    private val hosts = setOf("updates.example.test")
    /**
     * A fixed byte pattern, so its SHA-256 in policy() and the bytes written by finish agree;
     * changing one byte gives a hash mismatch.
     */
    private val apk = ByteArray(4096) { (it * 31 + 7).toByte() }
    /**
     * The release has version code 7, the same as the policy's latest version.
     */
    private val release = PackageInfo().apply { packageName = "com.alnonor.exercises"; longVersionCode = 7 }

    // The phone's parser reads an APK's identity from its bytes; Robolectric's knows only the paths it is given.
    private val phoneParser = object : ApkIdentityReader {
        // Registers the release's package info for the file's path only when the file holds
        // exactly the expected bytes, then lets the platform reader parse it; a tampered file gets
        // nothing registered.
        val platform = PlatformApkIdentityReader(app)
        override fun read(file: File): ApkIdentity {
            if (file.readBytes().contentEquals(apk)) pm.setPackageArchiveInfo(file.absolutePath, release)
            return platform.read(file)
        }
    }

    /**
     * The installed app and the release get signatures built from the same bytes, so their signers
     * match.
     */
    private fun signer() = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("release-signer".toByteArray())))
    }

    @Before
    fun phone() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signer()
        release.signingInfo = signer()
        // Another app's download takes id 0, as on a phone, where ids start at 1.
        dm.enqueue(DownloadManager.Request(Uri.parse("https://elsewhere.test/x")).setDescription("other"))
    }

    /**
     * The field name must match UpdateRuntime's private field; if it changes, getDeclaredField
     * throws NoSuchFieldException and each test fails in teardown.
     */
    @After
    fun forgetManager() {
        // UpdateRuntime is process-wide: leave no test's manager behind for the next test.
        UpdateRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The installed app reports version code 6, as the query check below shows, so the default
     * minSupported of 1 makes the update optional and 7 makes it required; the artifact's size and
     * hash come from apk.
     */
    private fun policy(minSupported: Long = 1, url: String = "https://updates.example.test/app.apk") = UpdatePolicy(
        1, "android", LatestVersion(7, "1.0.6", listOf("Faster start")), minSupported,
        Artifact(url, apk.size.toLong(), sha256(apk)), PolicyTiming(), "2024-05-01T08:00:00Z",
    )

    /**
     * A null offer turns every fetch into an OFFLINE failure, which the restart test uses so the
     * state can only come from what the previous manager stored.
     */
    private fun manager(offered: UpdatePolicy? = policy()) = UpdateRuntime.createManager(app, object : UpdateRepository {
        override suspend fun fetch(request: UpdateRequest) = offered?.let { FetchResult.Success(it, SourceEvidence(true, SystemUpdateClock(app).now(), null)) }
            ?: FetchResult.Failure(UpdateError(ErrorCode.OFFLINE))
    }, hosts, "production", verifierOverride = AndroidArtifactVerifier(phoneParser))

    /**
     * Returns null once the download has been removed from DownloadManager, which the cancel,
     * retry and clean-up checks rely on.
     */
    private fun request(id: Long) = shadowOf(dm).getRequest(id)?.let { Shadow.extract<ShadowDownloadManager.ShadowRequest>(it) }

    /**
     * Writes the bytes to the request's destination and marks it successful with matching sizes,
     * as DownloadManager would after a finished download; the manager learns of it on the next
     * reconcile.
     */
    private fun finish(id: Long, bytes: ByteArray) = request(id)!!.run {
        File(destination.path!!).writeBytes(bytes)
        setTotalSize(bytes.size.toLong())
        setBytesSoFar(bytes.size.toLong())
        setStatus(DownloadManager.STATUS_SUCCESSFUL)
    }

    /**
     * The update download gets id 1 because the setup's foreign download took 0.
     */
    private fun readyToInstall(): UpdateManager = manager().also {
        runBlocking { it.check(CheckTrigger.Automatic); it.dispatch(UpdateAction.Download); finish(1, apk); it.reconcile() }
        assertEquals(WorkflowState.ReadyToInstall, it.state.value.workflowState)
    }

    @Test
    fun optionalUpdateOpensTheDialogAndLeavesTheCoreAllowed() {
        val manager = manager()
        UpdateRuntime.replaceDebugManager(manager)
        // After replaceDebugManager, UpdateRuntime's core check goes through this manager; an
        // optional update must leave it allowed.
        assertTrue(runBlocking { UpdateRuntime.allowCoreAction() })
        val state = manager.state.value
        assertEquals(PolicyState.Optional, state.policyState)
        assertTrue(state.automaticPrompt)
        assertEquals("1.0.6", state.target?.policy?.latestVersion?.versionName)
        assertEquals(WorkflowState.Idle, state.workflowState)
    }

    @Test
    fun requiredUpdateBlocksTheCore() {
        val manager = manager(policy(minSupported = 7))
        UpdateRuntime.replaceDebugManager(manager)
        // minSupported 7 is above the installed 6, so the policy is required and both the
        // suspending and the immediate core checks refuse.
        assertFalse(runBlocking { UpdateRuntime.allowCoreAction() })
        assertEquals(PolicyState.Required, manager.state.value.policyState)
        assertFalse(UpdateRuntime.isCoreAllowedNow())
    }

    @Test
    fun remindLaterHoldsTheDialogUntilAManualCheck() = runBlocking {
        val manager = manager()
        manager.check(CheckTrigger.Automatic)
        // After RemindLater an automatic check keeps the prompt off; only a manual check turns it
        // back on.
        manager.dispatch(UpdateAction.RemindLater)
        assertFalse(manager.state.value.automaticPrompt)
        manager.check(CheckTrigger.Automatic)
        assertFalse(manager.state.value.automaticPrompt)
        manager.check(CheckTrigger.Manual)
        assertTrue(manager.state.value.automaticPrompt)
    }

    @Test
    fun failedCheckAndBadPoliciesEndInTheirErrors() {
        val replies = ArrayDeque<Pair<Int, String>>()
        val queries = mutableListOf<String>()
        // Port 0 lets the system pick a free port; each request takes the next queued reply, so
        // checkGets queues exactly one reply before each check, and an empty body is sent with
        // length -1, which HttpServer treats as no body.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/check") { exchange ->
                queries += exchange.requestURI.rawQuery
                val (status, body) = replies.removeFirst()
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val endpoint = "http://localhost:${server.address.port}/check"
            val manager = UpdateRuntime.createManager(app, HttpUpdateRepository(endpoint = endpoint, clock = SystemUpdateClock(app)), hosts, "production")
            fun checkGets(status: Int, body: String): UpdateError? {
                replies += status to body
                runBlocking { manager.check(CheckTrigger.Manual) }
                return manager.state.value.error
            }
            // 503 maps to SERVICE_UNAVAILABLE, truncated JSON to INVALID_DATA, schema version 2 to
            // UNSUPPORTED_SCHEMA, and an artifact on another host or over http to
            // SOURCE_UNTRUSTED.
            assertEquals(ErrorCode.SERVICE_UNAVAILABLE, checkGets(503, "")?.code)
            assertEquals(ErrorCode.INVALID_DATA, checkGets(200, "{\"schemaVersion\": 1")?.code)
            assertEquals(ErrorCode.UNSUPPORTED_SCHEMA, checkGets(200, json(policy().copy(schemaVersion = 2)))?.code)
            assertEquals(ErrorCode.SOURCE_UNTRUSTED, checkGets(200, json(policy(url = "https://mirror.example.test/app.apk")))?.code)
            assertEquals(ErrorCode.SOURCE_UNTRUSTED, checkGets(200, json(policy(url = "http://updates.example.test/app.apk")))?.code)
            // None of the failed checks set a policy, so it stays Unknown until the valid reply.
            assertEquals(PolicyState.Unknown, manager.state.value.policyState)
            assertNull(checkGets(200, json(policy())))
            assertEquals(PolicyState.Optional, manager.state.value.policyState)
            // The query carries platform, package name, channel and the installed version code, 6.
            assertEquals("platform=android&packageName=com.alnonor.exercises&channel=standalone&versionCode=6", queries.last())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun downloadEnqueuesCancelsAndRetries() = runBlocking {
        val manager = manager()
        manager.check(CheckTrigger.Automatic)
        manager.dispatch(UpdateAction.Download)
        // Download moves straight to Downloading with request 1 for the policy's URL.
        assertEquals(WorkflowState.Downloading, manager.state.value.workflowState)
        assertEquals(Uri.parse("https://updates.example.test/app.apk"), request(1)?.uri)

        // Cancelling removes the request from DownloadManager, not only the state.
        manager.dispatch(UpdateAction.CancelDownload)
        assertEquals(WorkflowState.Idle, manager.state.value.workflowState)
        assertNull(request(1))

        // The second attempt gets id 2; its failure shows only after reconcile, as
        // DOWNLOAD_INTERRUPTED.
        manager.dispatch(UpdateAction.Download)
        request(2)!!.setStatus(DownloadManager.STATUS_FAILED)
        manager.reconcile()
        assertEquals(WorkflowState.DownloadFailed, manager.state.value.workflowState)
        assertEquals(ErrorCode.DOWNLOAD_INTERRUPTED, manager.state.value.error?.code)

        // Retry removes the failed request and enqueues a fresh one as id 3.
        manager.dispatch(UpdateAction.Retry)
        assertEquals(WorkflowState.Downloading, manager.state.value.workflowState)
        assertNull(request(2))
        assertNotNull(request(3))
    }

    @Test
    fun finishedDownloadIsVerifiedAndATamperedOneRejected() = runBlocking {
        val manager = manager()
        manager.check(CheckTrigger.Automatic)
        manager.dispatch(UpdateAction.Download)
        // Changing byte 100 by one keeps the size but changes the SHA-256, so verification ends in
        // HASH_MISMATCH as a recoverable error.
        finish(1, apk.copyOf().also { it[100] = (it[100] + 1).toByte() })
        manager.reconcile()
        assertEquals(WorkflowState.RecoverableError, manager.state.value.workflowState)
        assertEquals(ErrorCode.HASH_MISMATCH, manager.state.value.error?.code)

        val seen = Collections.synchronizedList(mutableListOf<WorkflowState>())
        // Dispatchers.Unconfined runs the collector at once in this thread on each emission, so
        // the brief Verifying state is recorded; the first value collected is the current
        // RecoverableError, which drop(1) removes after distinct.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { manager.state.collect { seen += it.workflowState } }
        finish(1, apk)
        manager.reconcile()
        watcher.cancel()
        assertEquals(listOf(WorkflowState.Verifying, WorkflowState.ReadyToInstall), seen.distinct().drop(1))
        assertNull(manager.state.value.error)
    }

    @Test
    fun installNeedsThePermissionThenHandsAnIntentToTheInstaller() = runBlocking {
        val manager = readyToInstall()
        // Without the install permission, Install only reports INSTALL_AUTH_REQUIRED and offers no
        // intent.
        manager.dispatch(UpdateAction.Install)
        assertEquals(ErrorCode.INSTALL_AUTH_REQUIRED, manager.state.value.error?.code)
        assertNull(manager.installRequest.value)

        pm.setCanRequestPackageInstalls(true)
        pm.registerSystemInstaller()
        // Empties FileProvider's static sCache map by reflection before the content URI is built.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // Retry clears the permission error before Install is tried again.
        manager.dispatch(UpdateAction.Retry)
        manager.dispatch(UpdateAction.Install)
        val request = checkNotNull(manager.installRequest.value)
        assertEquals(Intent.ACTION_VIEW, request.intent.action)
        assertEquals("content", request.intent.data?.scheme)
        assertEquals("com.alnonor.exercises.appupdate.files", request.intent.data?.authority)
        assertEquals("application/vnd.android.package-archive", request.intent.type)

        // Acknowledging with the request's id clears the pending request and moves the workflow to
        // InstallLaunched.
        manager.dispatch(UpdateAction.InstallLaunchHandled(request.id))
        assertEquals(WorkflowState.InstallLaunched, manager.state.value.workflowState)
        assertNull(manager.installRequest.value)
    }

    @Test
    fun newManagerRestoresTheStoredStateAndCleansUpOnceUpdated() = runBlocking {
        val before = readyToInstall().state.value
        val file = File(request(1)!!.destination.path!!)

        // This manager's fetch fails, so the Optional policy, the same artifact key and
        // ReadyToInstall can only come from storage through reconcile.
        val restarted = manager(offered = null)
        restarted.reconcile()
        assertEquals(PolicyState.Optional, restarted.state.value.policyState)
        assertEquals(before.target?.artifactKey, restarted.state.value.target?.artifactKey)
        assertEquals(WorkflowState.ReadyToInstall, restarted.state.value.workflowState)
        assertTrue(restarted.state.value.recoveryComplete)

        // Raising the installed version code to the release's 7 makes the next manager report
        // Updated and delete both the download entry and the APK file.
        pm.getInternalMutablePackageInfo(app.packageName).longVersionCode = 7
        val updated = manager(offered = null)
        updated.reconcile()
        assertEquals(WorkflowState.Updated, updated.state.value.workflowState)
        assertNull(request(1))
        assertFalse(file.exists())
    }

    @Test
    fun downloadSourceMustBeHttpsOnATrustedHost() = runBlocking {
        val sources = DownloadSourcePolicy(hosts)
        // The host matches without case; http, another host, a space in the path, which URI
        // refuses, and a bare path without a host are all rejected.
        assertEquals(SourceCheck.Allowed, sources.validate("https://Updates.Example.TEST/app.apk"))
        listOf("http://updates.example.test/app.apk", "https://mirror.example.test/app.apk", "https://updates.example.test/a b.apk", "app.apk")
            .forEach { assertEquals(it, SourceCheck.Rejected(UpdateError(ErrorCode.SOURCE_UNTRUSTED)), sources.validate(it)) }

        val downloads = AndroidDownloadController(app, hosts, "production")
        val key = "ab".repeat(32)
        // The id is 1 again because the setup's download holds 0.
        assertEquals(1L, downloads.enqueue(TrustedTarget(policy(), key)).id)
        try {
            // The controller checks the source itself and throws UntrustedDownloadSourceException,
            // so no request 2 is enqueued.
            downloads.enqueue(TrustedTarget(policy(url = "http://updates.example.test/app.apk"), "cd".repeat(32)))
            fail("an http source was enqueued")
        } catch (refused: UntrustedDownloadSourceException) {
            assertEquals(ErrorCode.SOURCE_UNTRUSTED, refused.error.code)
        }
        assertNull(request(2))
    }

    private fun json(policy: UpdatePolicy) = PolicyJsonDecoder.encode(policy).toString()

    /**
     * Lowercase hex with two digits per byte, so the 32 digest bytes give 64 characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
