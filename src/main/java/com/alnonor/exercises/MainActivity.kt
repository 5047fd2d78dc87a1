/*
 * Runs the app's only activity. onCreate initializes the workout and update runtimes before
 * anything reads them, takes the speech coach, and hosts the workout UI inside the update host,
 * which supplies the update-check and debug-tool actions. Resuming refreshes today's streak. A new
 * intent reconciles update state and then runs an automatic update check.
 */
package com.alnonor.exercises

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.exercises.ui.theme.ExercisesTheme
import com.alnonor.exercises.update.UpdateHost
import com.alnonor.exercises.update.UpdateRuntime
import com.alnonor.exercises.workout.WorkoutApp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var speechCoach: WorkoutSpeechCoach

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
        WorkoutRuntime.initialize(applicationContext)
        val updateManager = UpdateRuntime.initialize(applicationContext)
        // The launch is tied to lifecycleScope, so the refresh is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch { WorkoutRuntime.refreshPublishedConfig() }
        speechCoach = WorkoutRuntime.speechCoach

        setContent {
            ExercisesTheme {
                UpdateHost(manager = updateManager) { checkUpdates, openDebugTools ->
                    val currentSpeechCoach = speechCoach
                    val speechReady = currentSpeechCoach.speechReady
                    WorkoutApp(
                        speechReady = speechReady,
                        onSpeak = remember(currentSpeechCoach) { currentSpeechCoach::speak },
                        onStopSpeech = remember(currentSpeechCoach) { currentSpeechCoach::stopSpeech },
                        onCheckForUpdates = checkUpdates,
                        onOpenDebugTools = openDebugTools
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume can only act after onCreate has assigned the coach. The guard keeps the streak
        // refresh from running before that.
        if (::speechCoach.isInitialized) {
            WorkoutRuntime.refreshStreakForToday()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycleScope.launch {
            // Reconcile and check run one after the other in a single coroutine, so the check
            // always sees the reconciled state.
            UpdateRuntime.manager.reconcile()
            UpdateRuntime.manager.check(CheckTrigger.Automatic)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
