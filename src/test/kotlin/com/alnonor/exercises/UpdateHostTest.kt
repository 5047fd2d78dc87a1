/*
 * Runs the app's update flow end to end on Robolectric: each test writes an APK and release file,
 * starts the backend stub at the port of the app's configured check URL, installs the stub's
 * socket factory, and gives the app a boot count and a signing identity. It then installs an
 * update manager whose verifier reads APK identities through a wrapper, and only after that
 * launches MainActivity. Subclasses pass either minimum 1, which makes the update optional, or
 * minimum 7, which makes it required, and drive the Compose screen by its visible texts. The await
 * helpers poll the UI or the workout session until a state appears or the timeout fails the test.
 */
package com.alnonor.exercises

import BackendStub
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.alnonor.appupdate.PhoneDownloadManager
import com.alnonor.appupdate.registerSystemInstaller
import com.alnonor.appupdate.policy.SystemUpdateClock
import com.alnonor.appupdate.repository.HttpUpdateRepository
import com.alnonor.appupdate.verify.AndroidArtifactVerifier
import com.alnonor.appupdate.verify.ApkIdentity
import com.alnonor.appupdate.verify.ApkIdentityReader
import com.alnonor.appupdate.verify.PlatformApkIdentityReader
import com.alnonor.exercises.update.UpdateRuntime
import com.alnonor.exercises.workout.WorkoutStatus
import java.io.File
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSigningInfo

/** The update host on the app's screen, against the backend stand-in offering version 7. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [PhoneDownloadManager::class])
abstract class UpdateHostRun(private val minSupported: Int) {
    @get:Rule val temp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val pm get() = shadowOf(app.packageManager)
    /**
     * The same bytes are served as app.apk, recognised by the wrapper reader and written as the
     * finished download, so all three match.
     */
    protected val apk = ByteArray(2048) { (it * 13).toByte() }
    protected lateinit var activity: ActivityController<MainActivity>
    private lateinit var stub: BackendStub
    private lateinit var release: File
    /**
     * Captured when the test instance is constructed, which is before setup replaces the factory,
     * so teardown restores the original.
     */
    private val previous = HttpsURLConnection.getDefaultSSLSocketFactory()

    /**
     * The installed package and the APK's identity both get a signer built here from the same
     * bytes.
     */
    private fun signer() = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("release-signer".toByteArray())))
    }

    @Before
    fun phoneAndBackend() {
        // The name matches apk=app.apk in the release file, which the stub reads from the same
        // folder.
        File(temp.root, "app.apk").writeBytes(apk)
        release = temp.newFile("release.properties")
        offer(minSupported)
        // The stub listens on the port of the app's built-in check URL, so the unchanged
        // production endpoint reaches it.
        stub = BackendStub.start(java.net.URL(BuildConfig.APP_UPDATE_CHECK_URL).port, release.toPath(), File("stubs/plan.json").toPath(), temp.newFolder().toPath())
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.socketFactory())
        // Boot count 1 here; a later change to 2 makes a cached policy stale.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signer()
        // Another app's download takes id 0, as on a phone, where ids start at 1.
        app.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse("https://elsewhere.test/x")).setDescription("other"))
        // The phone's parser reads an APK's identity from its bytes; Robolectric's knows only paths it is given.
        val identity = PackageInfo().apply { packageName = app.packageName; longVersionCode = 7; signingInfo = signer() }
        // Only a file whose bytes equal the test APK gets an archive identity registered at its
        // path, and it is registered before delegating, so the platform reader finds it; any other
        // file reaches the platform reader without one.
        val phoneParser = object : ApkIdentityReader {
            val platform = PlatformApkIdentityReader(app)
            override fun read(file: File): ApkIdentity {
                if (file.readBytes().contentEquals(apk)) pm.setPackageArchiveInfo(file.absolutePath, identity)
                return platform.read(file)
            }
        }
        // The comma-separated build setting becomes the set of hosts the manager accepts artifacts
        // from.
        val hosts = BuildConfig.APP_UPDATE_ARTIFACT_HOSTS.split(',').toSet()
        // The manager must be replaced before the activity is built, so that the activity's
        // start-up check uses it.
        UpdateRuntime.replaceDebugManager(UpdateRuntime.createManager(app, HttpUpdateRepository(BuildConfig.APP_UPDATE_CHECK_URL, SystemUpdateClock(app)), hosts, "production", verifierOverride = AndroidArtifactVerifier(phoneParser)))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Rewrites the same file the stub serves, so a test can change the offer while the stub keeps
     * running.
     */
    protected fun offer(minSupported: Int) = release.writeText(
        "apk=app.apk\npackageName=com.alnonor.exercises\nversionCode=7\nversionName=1.0.6\n" +
            "minSupportedVersionCode=$minSupported\nnotes=更快的启动\n"
    )

    @After
    fun stop() {
        stub.stop()
        HttpsURLConnection.setDefaultSSLSocketFactory(previous)
    }

    // The service works on the main looper, which the compose rule does not run by itself.
    protected fun awaitWorkout(status: WorkoutStatus) = compose.waitUntil(10_000) {
        // The main looper is idled on every poll, because the compose rule does not run it by
        // itself.
        shadowOf(Looper.getMainLooper()).idle()
        WorkoutRuntime.session.state.status == status
    }

    /**
     * A missing node makes the assertion throw; runCatching turns that into false so the wait
     * keeps polling for up to 20 seconds.
     */
    protected fun await(text: String) = compose.waitUntil(20_000) {
        runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess
    }
}

/** Settings' update check: remind later hides the dialog until a manual check from settings. */
class RemindLaterUpdateHostTest : UpdateHostRun(minSupported = 1) {
    @Test
    fun remindLaterHidesTheDialogUntilAManualCheckFromSettings() {
        await("新版本：1.0.6")
        // The release notes appear as part of a longer text, hence the substring match.
        compose.onNodeWithText("更快的启动", substring = true).assertExists()
        compose.onNodeWithText("稍后提醒").performClick()
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("新版本：1.0.6").assertDoesNotExist() }.isSuccess }
        // Settings is found by its content description, and its update check is the manual check
        // that brings the dialog back.
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("检查更新").performClick()
        await("新版本：1.0.6")
    }
}

/** The update's download, verification and install: the dialog at start, download, hide, verify, install. */
class OptionalUpdateHostTest : UpdateHostRun(minSupported = 1) {
    @Test
    fun optionalUpdateIsDownloadedVerifiedAndHandedToTheInstaller() {
        await("新版本：1.0.6")
        compose.onNodeWithText("下载").performClick()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The count is 2 because setup already enqueued the other app's download, so the app's
        // request is the second one.
        compose.waitUntil(10_000) { dm.requestCount == 2 }
        await("正在下载…")
        // Hide puts the dialog away while the download goes on; a manual check brings it back.
        compose.onNodeWithText("隐藏").performClick()
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("正在下载…").assertDoesNotExist() }.isSuccess }
        // It stays away over seconds of the host's clock, while the host would poll the download.
        val shown = compose.mainClock.currentTime
        // The compose clock is advanced frame by frame for 5,000 ms, and the hidden dialog is
        // checked after every frame.
        while (compose.mainClock.currentTime < shown + 5_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onNodeWithText("正在下载…").assertDoesNotExist()
        }
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("检查更新").performClick()
        await("正在下载…")
        // The other download took id 0, so the app's request is id 1.
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(dm.getRequest(1))
        assertEquals("https://127.0.0.1/exercises/releases/7.apk", request.uri.toString())
        // Writing the test APK to the destination and marking the request successful with full
        // sizes stands in for a finished download; the matching bytes let the wrapper reader
        // register the identity.
        File(request.destination.path!!).writeBytes(apk)
        request.setTotalSize(apk.size.toLong())
        request.setBytesSoFar(apk.size.toLong())
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        await("安装")

        // Without the permission to install, the permission button opens the unknown-sources settings.
        compose.onNodeWithText("安装").performClick()
        await("去设置")
        compose.onNodeWithText("去设置").performClick()
        compose.waitForIdle()
        // The permission button should have started the unknown-sources settings screen for a
        // result.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.get()).nextStartedActivityForResult.intent.action)

        // Granting the install permission and registering a system installer lets the retry go on
        // to the install step.
        pm.setCanRequestPackageInstalls(true)
        pm.registerSystemInstaller()
        compose.onNodeWithText("重试").performClick()
        await("安装")
        compose.onNodeWithText("安装").performClick()
        // Waits until an activity has been started for a result; the next line then takes that
        // intent.
        compose.waitUntil(10_000) { shadowOf(activity.get()).peekNextStartedActivityForResult() != null }
        val install = shadowOf(activity.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is handed over as a content URI from the app's file provider authority.
        assertEquals("com.alnonor.exercises.appupdate.files", install.data?.authority)
        await("已打开系统安装程序")
    }
}

/** A new intent checks again; a required update pauses the running workout. */
class PolicyChangeUpdateHostTest : UpdateHostRun(minSupported = 1) {
    @Test
    fun aNewIntentChecksAgainAndARequiredUpdatePausesTheRunningWorkout() {
        await("新版本：1.0.6")
        // The service is started with ACTION_START so a workout is running before the policy
        // changes.
        Robolectric.buildService(WorkoutNotificationService::class.java, Intent(app, WorkoutNotificationService::class.java).setAction(WorkoutNotificationService.ACTION_START))
            .create().startCommand(0, 1)
        awaitWorkout(WorkoutStatus.RUNNING)

        // After a restart of the phone the cached policy no longer counts, so the new intent fetches again.
        offer(minSupported = 7)
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 2)
        activity.newIntent(Intent(app, MainActivity::class.java))
        await("需要更新")
        awaitWorkout(WorkoutStatus.PAUSED)
    }
}

/** A required update covers the app, blocks back and the workout, and exits. */
class RequiredUpdateHostTest : UpdateHostRun(minSupported = 7) {
    @Test
    fun requiredUpdateBlocksTheAppUntilExit() {
        await("需要更新")
        // A back press while the required update is shown must not finish the activity.
        activity.get().onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.get().isFinishing)

        // The start is refused: the service stops itself and the session stays idle.
        val service = Robolectric.buildService(WorkoutNotificationService::class.java, Intent(app, WorkoutNotificationService::class.java).setAction(WorkoutNotificationService.ACTION_START))
            .create().startCommand(0, 1).get()
        // Idling the main looper lets the service handle the start; under a required update it is
        // expected to stop itself.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(service).isStoppedBySelf }
        assertEquals(WorkoutStatus.IDLE, WorkoutRuntime.session.state.status)

        // The exit button is scrolled into view before it is clicked, and the click must leave the
        // activity finishing.
        compose.onNodeWithText("退出").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(activity.get().isFinishing)
    }
}
