/*
 * Runs a workout as a foreground media-playback service and turns start, pause, resume, end and
 * music intents into calls on the shared session in WorkoutRuntime and on a timing coordinator
 * that advances it by one-second ticks on the main looper. Each command first makes sure the
 * foreground notification is up. Commands that start, resume or advance the workout wait for an
 * update-policy check in a coroutine, and a generation counter lets only the newest command act on
 * that result. After each change the notification is rebuilt from session state, and its buttons
 * send intents back to this service. A collector pauses a running workout when an update becomes
 * required.
 */
package com.alnonor.exercises

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.alnonor.appupdate.api.PolicyState
import com.alnonor.exercises.update.UpdateRuntime
import com.alnonor.exercises.workout.WorkoutPhase
import com.alnonor.exercises.workout.WorkoutStatus
import com.alnonor.exercises.workout.WorkoutTimingCoordinator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WorkoutNotificationService : Service() {
    /**
     * Becomes true once startForeground has been called; updateNotification uses it to choose
     * between starting the foreground and posting a plain notify.
     */
    private var foregroundStarted = false
    /**
     * Set by the coordinator's speech-failure callback and cleared only when a paused workout
     * resumes; while true, the notification shows the failure text instead of progress.
     */
    private var speechFailure = false
    /**
     * The single pending tick; schedule cancels the previous one before posting, so at most one is
     * queued.
     */
    private var scheduledTick: Runnable? = null
    /**
     * Bumped by every onStartCommand. Each coroutine keeps its own value and drops its result if
     * it is stale. For example, START and then END in quick succession leave START's coroutine
     * holding 1 while the counter is 2, so it returns without starting.
     */
    private var commandGeneration = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Main.immediate keeps command coroutines and the policy collector on the main thread, the
     * same thread as the handler ticks and service callbacks.
     */
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val musicController: WorkoutMusicController by lazy {
        WorkoutMusicController { path ->
            val player = AndroidMusicPlayer(this, path)
            // Wraps the player so that a playback failure also republishes the music mode.
            object : MusicPlayer by player, MusicPlayerFailureSource {
                override var onFailure: (() -> Unit)?
                    get() = player.onFailure
                    set(value) { player.onFailure = value?.let { callback -> { callback(); publishMusicMode() } } }
            }
        }
    }

    private fun publishMusicMode() { WorkoutRuntime.musicMode = musicController.mode }
    private fun stopMusic() { musicController.stop(); publishMusicMode() }

    /**
     * Lazy, so it is first built in onStartCommand, after onCreate has initialized WorkoutRuntime.
     */
    private val timing: WorkoutTimingCoordinator by lazy {
        WorkoutTimingCoordinator(
            session = WorkoutRuntime.session,
            speak = { message, onDone -> WorkoutRuntime.speechCoach.speakWithResult(message, onDone) },
            stopSpeech = WorkoutRuntime::stopSpeech,
            schedule = { block ->
                cancelTick()
                scheduledTick = Runnable {
                    // The handle is cleared before block runs, so a schedule call made inside
                    // block posts a fresh tick rather than finding this spent one.
                    scheduledTick = null
                    // Policy is checked again on every tick; once core actions are disallowed, the
                    // workout pauses instead of advancing.
                    if (UpdateRuntime.isCoreAllowedNow()) block() else pauseWorkout()
                }.also { mainHandler.postDelayed(it, TICK_INTERVAL_MS) }
            },
            cancelSchedule = ::cancelTick,
            onChanged = {
                updateNotification()
                if (WorkoutRuntime.session.state.status == WorkoutStatus.COMPLETED) finishService()
            },
            onSpeechFailure = {
                speechFailure = true
                musicController.pause()
                publishMusicMode()
                updateNotification()
                Toast.makeText(this, "语音播放失败，训练已暂停，请检查语音后重试", Toast.LENGTH_LONG).show()
            },
        )
    }

    private fun cancelTick() {
        scheduledTick?.let(mainHandler::removeCallbacks)
        scheduledTick = null
    }

    override fun onCreate() {
        super.onCreate()
        // Both runtimes must be initialized before the session, the update manager or the timing
        // coordinator is touched.
        WorkoutRuntime.initialize(applicationContext)
        val updateManager = UpdateRuntime.initialize(applicationContext)
        updateScope.launch {
            // The collection lasts until onDestroy cancels updateScope. It acts only when recovery
            // is complete, an update is required and the workout is running.
            updateManager.state.collect { state ->
                if (state.recoveryComplete && state.policyState == PolicyState.Required && WorkoutRuntime.session.state.status == WorkoutStatus.RUNNING) {
                    pauseWorkout()
                    updateNotification()
                }
            }
        }
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val generation = commandGeneration + 1
        commandGeneration = generation
        // Called before any branch, including END, because a service launched with
        // startForegroundService must promptly call startForeground.
        ensureForeground()
        if (intent?.action == ACTION_END) {
            endWorkout()
            return START_NOT_STICKY
        }

        // START acts only from IDLE. A START that arrives while the workout is running or paused
        // falls through to the branch below and only refreshes music and the notification.
        val pendingStart = intent?.action == ACTION_START && WorkoutRuntime.session.state.status == WorkoutStatus.IDLE
        if (pendingStart) {
            updateScope.launch {
                val allowed = UpdateRuntime.allowCoreAction()
                // A newer command arrived while waiting; let it decide.
                if (generation != commandGeneration) return@launch
                // If the check is denied, or the session left IDLE in the meantime, nothing
                // starts; a denied check on a still-idle session stops the service.
                if (allowed && WorkoutRuntime.session.state.status == WorkoutStatus.IDLE) {
                    musicController.start(WorkoutRuntime.session.plan.backgroundMusicId)
                    publishMusicMode()
                    timing.start()
                } else if (WorkoutRuntime.session.state.status == WorkoutStatus.IDLE) finishService()
            }
            return START_NOT_STICKY
        }

        val status = WorkoutRuntime.session.state.status
        // Any other status, such as IDLE or COMPLETED, ends the service instead of handling the
        // action.
        if (status != WorkoutStatus.RUNNING && status != WorkoutStatus.PAUSED) { finishService(); return START_NOT_STICKY }

        // Runs for every command that reaches this point and is then paused again for a paused
        // session, so the music follows the workout state.
        musicController.start(WorkoutRuntime.session.plan.backgroundMusicId)
        if (status == WorkoutStatus.PAUSED) musicController.pause()
        publishMusicMode()

        when (intent?.action) {
            ACTION_PAUSE -> pauseWorkout()
            ACTION_RESUME -> updateScope.launch {
                val allowed = UpdateRuntime.allowCoreAction()
                if (generation != commandGeneration) return@launch
                if (allowed) resumeWorkout() else pauseWorkout()
                updateNotification()
            }
            ACTION_START -> Unit
            ACTION_MUSIC_ON -> musicController.setEnabled(true)
            ACTION_MUSIC_OFF -> musicController.setEnabled(false)
            else -> updateScope.launch {
                val allowed = UpdateRuntime.allowCoreAction()
                if (generation != commandGeneration) return@launch
                if (allowed) timing.scheduleRunning() else pauseWorkout()
                updateNotification()
            }
        }
        // Runs at once, before any launched coroutine finishes, so the notification first shows
        // the state from before the policy result; the coroutines refresh it again.
        publishMusicMode(); updateNotification(); return START_NOT_STICKY
    }

    private fun pauseWorkout() { musicController.pause(); publishMusicMode(); timing.pause() }

    private fun resumeWorkout() {
        // Only a paused session can resume; this is the one place where speechFailure is cleared.
        if (WorkoutRuntime.session.state.status == WorkoutStatus.PAUSED) { speechFailure = false; musicController.resume(); publishMusicMode(); timing.resume() }
    }

    private fun endWorkout() {
        // The coordinator's end is called only for an active session; the service stops in every
        // case.
        if (WorkoutRuntime.session.state.status == WorkoutStatus.RUNNING || WorkoutRuntime.session.state.status == WorkoutStatus.PAUSED) timing.end()
        finishService()
    }

    private fun finishService() {
        // The tick is cancelled first so no callback runs after the music and the foreground have
        // been torn down.
        cancelTick(); stopMusic(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    private fun ensureForeground() {
        if (foregroundStarted) return
        val notification = buildNotification()
        // From Android Q on, the media-playback foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(NOTIFICATION_ID, notification)
        foregroundStarted = true
    }

    private fun updateNotification() {
        val notification = buildNotification()
        // Before the foreground has started, this hands over to ensureForeground, which builds its
        // own copy and posts it through startForeground.
        if (!foregroundStarted) { ensureForeground(); return }
        // Any exception from notify is swallowed, so a failed update does not stop the workout.
        runCatching { getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification) }
    }

    private fun buildNotification(): Notification {
        // The paused flag picks both the title and the toggle button, whose intent is either
        // RESUME or PAUSE.
        val paused = WorkoutRuntime.session.state.status == WorkoutStatus.PAUSED
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(if (paused) "训练已暂停" else "训练进行中")
            .setContentText(notificationSummary())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openAppIntent())
            .addAction(if (paused) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause, if (paused) "继续" else "暂停", serviceActionIntent(if (paused) ACTION_RESUME else ACTION_PAUSE, REQUEST_TOGGLE))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "结束训练", serviceActionIntent(ACTION_END, REQUEST_END))
            .build()
    }

    private fun notificationSummary(): String {
        if (speechFailure) return "语音播放失败，继续训练可重试"
        val state = WorkoutRuntime.session.state
        // The index is clamped into the list's range; for example, index 5 with three exercises
        // shows the third.
        val exercise = WorkoutRuntime.session.exercises[state.exerciseIndex.coerceIn(WorkoutRuntime.session.exercises.indices)]
        val phase = when (state.phase) {
            WorkoutPhase.COUNTDOWN -> "准备开始 · ${state.remainingSeconds} 秒"
            WorkoutPhase.REST -> "休息 · ${state.remainingSeconds} 秒后开始 ${exercise.name}"
            WorkoutPhase.SET_REST -> "组间休息 · ${state.remainingSeconds} 秒"
            WorkoutPhase.PLANK -> "${exercise.name} · 剩余 ${state.remainingSeconds} 秒"
            WorkoutPhase.REPETITIONS -> "${exercise.name} · ${state.count}/${exercise.target} 个"
            WorkoutPhase.COMPLETE -> "训练完成"
        }
        // For example, group 2 of a three-round plan in PLANK gives "第 2/3 组 · " followed by the
        // plank text.
        return "第 ${state.group}/${WorkoutRuntime.session.plan.rounds} 组 · $phase"
    }

    /**
     * SINGLE_TOP and CLEAR_TOP bring an existing MainActivity to the front instead of stacking a
     * new one.
     */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(this, REQUEST_OPEN_APP, Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP), pendingIntentFlags())

    private fun serviceActionIntent(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(this, WorkoutNotificationService::class.java).setAction(action)
        // Distinct request codes keep the toggle and end intents apart; FLAG_UPDATE_CURRENT lets
        // the toggle's action switch between PAUSE and RESUME under the same code.
        return PendingIntent.getService(this, requestCode, intent, pendingIntentFlags())
    }

    private fun pendingIntentFlags(): Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance and a null sound keep the frequent updates silent.
            val channel = NotificationChannel(CHANNEL_ID, "训练状态", NotificationManager.IMPORTANCE_LOW).apply {
                description = "显示进行中的训练和快捷控制"
                setSound(null, null)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // An active session is shut down through the coordinator rather than ended.
        if (WorkoutRuntime.session.state.status == WorkoutStatus.RUNNING || WorkoutRuntime.session.state.status == WorkoutStatus.PAUSED) timing.shutdown()
        // Cancelling the scope stops the policy collector and any pending command coroutines.
        cancelTick(); updateScope.cancel(); stopMusic(); super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.alnonor.exercises.action.START"
        const val ACTION_PAUSE = "com.alnonor.exercises.action.PAUSE"
        const val ACTION_RESUME = "com.alnonor.exercises.action.RESUME"
        const val ACTION_END = "com.alnonor.exercises.action.END"
        const val ACTION_MUSIC_ON = "com.alnonor.exercises.action.MUSIC_ON"
        const val ACTION_MUSIC_OFF = "com.alnonor.exercises.action.MUSIC_OFF"

        private const val CHANNEL_ID = "workout_controls"
        private const val NOTIFICATION_ID = 4901
        private const val REQUEST_OPEN_APP = 1
        private const val REQUEST_TOGGLE = 2
        private const val REQUEST_END = 3
        private const val TICK_INTERVAL_MS = 1_000L

        /**
         * From Android O on, this uses startForegroundService, which is why onStartCommand always
         * calls ensureForeground first.
         */
        fun sendAction(context: Context, action: String) {
            val intent = Intent(context, WorkoutNotificationService::class.java).setAction(action)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }
    }
}
