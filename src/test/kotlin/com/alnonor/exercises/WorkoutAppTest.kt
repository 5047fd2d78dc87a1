/*
 * Robolectric UI tests open MainActivity's Compose screens and follow a workout from the screen
 * through WorkoutNotificationService and back. A click on the screen only queues a start-service
 * intent. deliver takes that intent from the shadow application, checks its action and hands it to
 * one reused service controller. settle then applies the state the service changed so the screen
 * shows it before the assertions run. WorkoutRuntime's session is global, so setUp and tearDown
 * both reset it. setUp also puts a local update manager in UpdateRuntime's place, and tearDown
 * puts the real one back, destroys the service and activity and drains the main looper.
 */
package com.alnonor.exercises

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.appupdate.api.InstallRequest
import com.alnonor.appupdate.api.UpdateAction
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.exercises.WorkoutNotificationService.Companion.ACTION_END
import com.alnonor.exercises.WorkoutNotificationService.Companion.ACTION_MUSIC_OFF
import com.alnonor.exercises.WorkoutNotificationService.Companion.ACTION_MUSIC_ON
import com.alnonor.exercises.WorkoutNotificationService.Companion.ACTION_PAUSE
import com.alnonor.exercises.WorkoutNotificationService.Companion.ACTION_RESUME
import com.alnonor.exercises.WorkoutNotificationService.Companion.ACTION_START
import com.alnonor.exercises.ui.theme.ExercisesTheme
import com.alnonor.exercises.update.UpdateRuntime
import com.alnonor.exercises.workout.CalendarMonth
import com.alnonor.exercises.workout.WorkoutApp
import com.alnonor.exercises.workout.WorkoutStatus
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/** The workout screens as a user meets them in MainActivity; workout commands go through the real service. */
@RunWith(RobolectricTestRunner::class)
class WorkoutAppTest {
    /**
     * The empty rule launches no activity of its own; each test builds MainActivity or a
     * ComponentActivity through Robolectric, and the rule reaches whatever content those set.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One instance serves two purposes: setUp installs it in UpdateRuntime, and the settings test
     * reads the triggers it recorded.
     */
    private val updates = QuietUpdates()
    /**
     * Holds the manager that UpdateRuntime.initialize returned, so tearDown can restore it after
     * the test.
     */
    private lateinit var realUpdates: UpdateManager
    /**
     * Stays null until openApp builds an activity; tearDown's safe calls skip it when a test never
     * opened MainActivity.
     */
    private var activity: ActivityController<*>? = null
    /**
     * Created by the first runService call and kept afterwards, so every later command reaches the
     * same service instance, as it would on a device.
     */
    private var service: ServiceController<WorkoutNotificationService>? = null

    /** The update side answers at once and allows the workout, so no check leaves the machine. */
    private class QuietUpdates : UpdateManager {
        /**
         * Triggers are appended in call order; the settings test asserts only on the last one.
         */
        val checks = mutableListOf<CheckTrigger>()
        /**
         * Nothing here ever emits a new value, so the update state stays at recoveryComplete for
         * the whole test.
         */
        override val state = MutableStateFlow(UpdateState(recoveryComplete = true))
        override val installRequest = MutableStateFlow<InstallRequest?>(null)
        /**
         * Records the trigger and returns at once, so a check never makes a network request.
         */
        override suspend fun check(trigger: CheckTrigger) { checks += trigger }
        override suspend fun dispatch(action: UpdateAction) = Unit
        override suspend fun reconcile() = Unit
    }

    /**
     * Order matters: the session belongs to WorkoutRuntime, so the runtime is initialized before
     * its session is reset. UpdateRuntime is initialized before its manager is replaced, and the
     * real manager is saved. The notification permission lets the service post its notification.
     * Every media source reports 500 ms with no preparation delay, so players prepare at once.
     */
    @Before fun setUp() {
        WorkoutRuntime.initialize(app)
        WorkoutRuntime.session.reset()
        realUpdates = UpdateRuntime.initialize(app)
        UpdateRuntime.replaceDebugManager(updates)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    /**
     * The service is destroyed before the session is reset and the real update manager is
     * restored. The activity is then walked down through pause, stop and destroy.
     */
    @After fun tearDown() {
        service?.destroy()
        WorkoutRuntime.session.reset()
        UpdateRuntime.replaceDebugManager(realUpdates)
        activity?.pause()?.stop()?.destroy()
        // Runs what those changes posted before Robolectric drops the queue: Compose's main dispatcher
        // would otherwise stay marked as scheduled and never apply state changes in later tests.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup drives the activity through create, start and resume; waitForIdle then lets the first
     * composition finish before any node is looked up.
     */
    private fun openApp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
    }

    /** Hands the service the intent the screen just sent, as the system would. */
    private fun deliver(expectedAction: String) {
        // Waiting first lets the click handler run and call startService. nextStartedService takes
        // the oldest queued intent, so the action check fails if a different button fired, or if
        // nothing was started and the intent is null.
        compose.waitForIdle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(expectedAction, intent?.action)
        runService(intent)
    }

    private fun runService(intent: Intent) {
        // The service's onCreate runs only on the first call; after that the stored controller is
        // reused.
        val running = service ?: Robolectric.buildService(WorkoutNotificationService::class.java).create()
        service = running
        // Each command uses flags 0 and start id 1.
        running.withIntent(intent).startCommand(0, 1)
        settle()
    }

    /** Applies state changed off the screen, as Compose's main dispatcher does, and waits for the screen. */
    private fun settle() {
        // The service writes snapshot state outside composition on the test thread. Sending apply
        // notifications here makes that write visible to Compose; otherwise waitForIdle could
        // return with the old screen still shown.
        Snapshot.sendApplyNotifications()
        compose.waitForIdle()
    }

    private fun startWorkout() {
        openApp()
        // Skips the home-screen click: ACTION_START goes straight to the service, so the test
        // starts on the running-workout screen.
        runService(Intent(app, WorkoutNotificationService::class.java).setAction(ACTION_START))
    }

    @Test fun homeShowsStartStreakAndCalendar() {
        openApp()
        compose.onNodeWithText("开始训练").assertIsEnabled()
        // The streak and total labels are matched by prefix only, because their day counts depend
        // on stored history.
        compose.onNodeWithText("连续 ", substring = true).assertExists()
        compose.onNodeWithText("累计 ", substring = true).assertExists()
        compose.onNodeWithText(CalendarMonth.current().label()).assertExists()
    }

    @Test fun monthButtonsMoveTheCalendar() {
        openApp()
        compose.onNodeWithText("下个月").performClick()
        // Expected labels come from CalendarMonth rather than fixed strings, so the test passes in
        // any month. One step forward and then two steps back ends one month before the current
        // month.
        compose.onNodeWithText(CalendarMonth.current().offset(1).label()).assertExists()
        compose.onNodeWithText("上个月").performClick()
        compose.onNodeWithText("上个月").performClick()
        compose.onNodeWithText(CalendarMonth.current().offset(-1).label()).assertExists()
    }

    @Test fun startButtonStartsTheWorkoutService() {
        openApp()
        compose.onNodeWithText("开始训练").performClick()
        deliver(ACTION_START)
        assertEquals(WorkoutStatus.RUNNING, WorkoutRuntime.session.state.status)
        // The bundled plan has two groups, so a fresh start shows group 1 of 2 next to the
        // preparing label.
        compose.onNodeWithText("第 1/2 组").assertExists()
        compose.onNodeWithText("准备开始").assertExists()
    }

    @Test fun pauseAndContinueFromTheWorkoutScreen() {
        startWorkout()
        compose.onNodeWithText("暂停").performClick()
        deliver(ACTION_PAUSE)
        compose.onNodeWithText("训练已暂停").assertExists()
        compose.onNodeWithText("继续训练").performClick()
        deliver(ACTION_RESUME)
        compose.onNodeWithText("训练进行中").assertExists()
    }

    @Test fun endAsksFirstThenEnds() {
        startWorkout()
        compose.onNodeWithText("结束训练").performClick()
        // The first click only opens the confirmation dialog and starts no service. The end intent
        // is queued only after the confirm button is pressed, which deliver then checks.
        compose.onNodeWithText("结束本次训练？").assertExists()
        compose.onNodeWithText("结束").performClick()
        deliver(ACTION_END)
        assertEquals(WorkoutStatus.ENDED, WorkoutRuntime.session.state.status)
        compose.onNodeWithText("训练已结束").assertExists()
    }

    @Test fun musicControlSwitchesOffAndOn() {
        startWorkout()
        // After each toggle the label flips, and the music intent is delivered before the opposite
        // label is looked up.
        compose.onNodeWithText("背景音乐：开").performClick()
        deliver(ACTION_MUSIC_OFF)
        compose.onNodeWithText("背景音乐：关").performClick()
        deliver(ACTION_MUSIC_ON)
        compose.onNodeWithText("背景音乐：开").assertExists()
    }

    @Test fun finishedWorkoutGoesBackHomeWithTheDayRecorded() {
        openApp()
        val session = WorkoutRuntime.session
        // Drives the session directly, without the service. Each tick acknowledges any pending
        // introduction as it appears. The loop stops at any status other than RUNNING, and the
        // completed screen asserted below confirms that the status was completion.
        session.start()
        while (session.state.status == WorkoutStatus.RUNNING) {
            session.tick()
            session.pendingIntroduction?.let(session::acknowledgeIntroduction)
        }
        // The ticks changed state off the Compose dispatcher, so it must be applied before the
        // completed screen can appear.
        settle()
        compose.onNodeWithText("训练完成").assertExists()
        compose.onNodeWithText("返回首页").performClick()
        assertEquals(WorkoutStatus.IDLE, session.state.status)
        compose.onNodeWithText("开始训练").assertExists()
        val streak = WorkoutRuntime.streakRuntime.snapshot
        assertTrue(streak.todayCompleted)
        // The expected day count is read from the streak snapshot that the finish recorded, not
        // written as a fixed number.
        compose.onNodeWithText("连续 ${streak.currentStreak} 天").assertExists()
    }

    @Test fun settingsShowVersionGuideAndCheckForUpdates() {
        openApp()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("版本 ${BuildConfig.VERSION_NAME}").assertExists()
        compose.onNodeWithText("检查更新").performClick()
        // The check runs as a coroutine launched by the click; waiting for idle lets it reach
        // QuietUpdates before the last trigger is read.
        compose.waitForIdle()
        assertEquals(CheckTrigger.Manual, updates.checks.last())
        compose.onNodeWithText("动作指南").performClick()
        compose.onNodeWithText("训练依据说明").assertExists()
        compose.onNodeWithText(WorkoutRuntime.session.exercises.first().instruction).assertExists()
        compose.onNodeWithText("ACSM 2026 Position Stand（PubMed）").performClick()
        // Tapping the source link opens a browser view intent with the study's address, which the
        // shadow application records instead of launching.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://pubmed.ncbi.nlm.nih.gov/41843416/", opened.dataString)
    }

    @Test fun guideSpeaksAnInstructionAndStopsWhenLeft() {
        val spoken = mutableListOf<String>()
        var stops = 0
        // WorkoutApp is hosted in a plain ComponentActivity with lambdas passed in, so speech and
        // stopping can be observed without a speech engine. The second lambda collects what would
        // be spoken, and the third counts stop calls.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ExercisesTheme {
                WorkoutApp(true, { spoken += it }, { stops++ }, {}, {})
            }
        }
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("动作指南").performClick()
        compose.onAllNodesWithText("朗读")[0].performClick()
        assertEquals(listOf(WorkoutRuntime.session.exercises.first().instruction), spoken)
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForIdle()
        // Leaving the guide with the back button stops speech exactly once.
        assertEquals(1, stops)
    }
}
