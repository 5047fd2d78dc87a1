package com.alnonor.exercises

import android.app.Application
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.alnonor.exercises.update.UpdateRuntime
import com.alnonor.exercises.workout.WorkoutPhase
import com.alnonor.exercises.workout.WorkoutStatus
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** The phone's part for a workout run by the notification service: speech, clips and music. */
@RunWith(RobolectricTestRunner::class)
abstract class WorkoutServiceRun(private val musicFailsAfterMillis: Int? = null) {
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val session get() = WorkoutRuntime.session

    @Before
    fun phone() {
        // Prompts last half a second; the music track is long (Robolectric's looping of a short one stalls).
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        val music = app.assets.openFd("bgm/56fa0d6256994eb903b957b4.mp3").use { DataSource.toDataSource("asset@${it.startOffset}") }
        ShadowMediaPlayer.setMediaInfoProvider {
            if (it != music) return@setMediaInfoProvider ShadowMediaPlayer.MediaInfo(500, 0)
            ShadowMediaPlayer.MediaInfo(600_000, 0).apply {
                musicFailsAfterMillis?.let { offset -> scheduleErrorAtOffset(offset, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
            }
        }
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-CN"))
        WorkoutRuntime.initialize(app)
        UpdateRuntime.initialize(app)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle(Duration.ofMillis(10))
    }

    protected fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    // One running service takes every command, as on the phone.
    private val service by lazy { Robolectric.buildService(WorkoutNotificationService::class.java).create() }

    protected fun command(action: String) =
        service.withIntent(Intent(app, WorkoutNotificationService::class.java).setAction(action)).startCommand(0, 1)

    protected fun runUntil(limitSeconds: Int, done: () -> Boolean) {
        // The update check before a start or a resume runs off the main thread; the workout clock
        // runs on the main looper.
        repeat(limitSeconds * 10) {
            if (done()) return
            Thread.sleep(if (session.state.status == WorkoutStatus.RUNNING) 0 else 20)
            idle(Duration.ofMillis(100))
        }
        assertTrue("condition not reached: ${session.state}", done())
    }

}

/** Starting and finishing a workout of the bundled plan, run by the notification service as the app starts it. */
class WorkoutRunTest : WorkoutServiceRun() {
    @Test
    fun bundledPlanRunsThroughEveryExerciseRestAndGroupToCompletion() {
        val phases = mutableSetOf<Pair<Int, WorkoutPhase>>()
        val controller = command(WorkoutNotificationService.ACTION_START)
        runUntil(30) { session.state.status == WorkoutStatus.RUNNING }
        assertEquals(MusicMode.ON, WorkoutRuntime.musicMode)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(listOf("暂停", "结束训练"), notification.actions.map { it.title.toString() })

        // A failed prompt would pause the workout, so it must run to the end without stopping.
        runUntil(900) {
            phases += session.state.group to session.state.phase
            session.state.status != WorkoutStatus.RUNNING
        }
        assertEquals(WorkoutStatus.COMPLETED, session.state.status)
        assertTrue(phases.containsAll(listOf(1 to WorkoutPhase.REPETITIONS, 1 to WorkoutPhase.REST, 1 to WorkoutPhase.PLANK, 1 to WorkoutPhase.SET_REST, 2 to WorkoutPhase.PLANK)))
        // Every other line has a recorded clip; only the exercise names are left to text-to-speech.
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertEquals(setOf("深蹲", "登山跑", "平板支撑"), spoken.toSet())
        // Finishing: the day is recorded in the streak and the music is released.
        assertTrue(WorkoutRuntime.streakRuntime.snapshot.todayCompleted)
        assertEquals(1, WorkoutRuntime.streakRuntime.snapshot.currentStreak)
        assertEquals(MusicMode.NO_TRACK, WorkoutRuntime.musicMode)
    }
}

/** Pause, continue, music and ending early, from the notification's actions. */
class WorkoutControlsTest : WorkoutServiceRun() {
    @Test
    fun pauseContinueMusicAndEndFromTheNotification() {
        command(WorkoutNotificationService.ACTION_START)
        runUntil(30) { session.state.status == WorkoutStatus.RUNNING && session.state.phase == WorkoutPhase.REPETITIONS && session.pendingIntroduction == null }

        command(WorkoutNotificationService.ACTION_PAUSE)
        val paused = session.state
        idle(Duration.ofSeconds(10))
        assertEquals(paused, session.state)

        command(WorkoutNotificationService.ACTION_MUSIC_OFF)
        assertEquals(MusicMode.OFF, WorkoutRuntime.musicMode)
        command(WorkoutNotificationService.ACTION_MUSIC_ON)
        assertEquals(MusicMode.ON, WorkoutRuntime.musicMode)

        command(WorkoutNotificationService.ACTION_RESUME)
        runUntil(30) { session.state.count > paused.count }

        command(WorkoutNotificationService.ACTION_END)
        assertEquals(WorkoutStatus.ENDED, session.state.status)
        assertEquals(MusicMode.NO_TRACK, WorkoutRuntime.musicMode)
        assertFalse(WorkoutRuntime.streakRuntime.snapshot.todayCompleted)
    }
}

/** Background music: a playback error leaves the music failed, and the switch no longer turns it on. */
class MusicFailureTest : WorkoutServiceRun(musicFailsAfterMillis = 2_000) {
    @Test
    fun aPlaybackErrorShowsTheFailedStateAndTheWorkoutGoesOn() {
        command(WorkoutNotificationService.ACTION_START)
        runUntil(30) { session.state.status == WorkoutStatus.RUNNING }
        assertEquals(MusicMode.ON, WorkoutRuntime.musicMode)
        runUntil(10) { WorkoutRuntime.musicMode == MusicMode.FAILED }
        command(WorkoutNotificationService.ACTION_MUSIC_ON)
        assertEquals(MusicMode.FAILED, WorkoutRuntime.musicMode)
        assertEquals(WorkoutStatus.RUNNING, session.state.status)
    }
}
