/*
 * Draws the workout app's screens in Compose and routes the user's taps to the workout runtime.
 * WorkoutApp holds the remembered navigation and UI state and picks one screen per composition.
 * The session status from WorkoutRuntime wins over the local Screen value, so a running or
 * finished workout replaces home, settings or the guide. Workout controls never change the session
 * directly: pause, resume, music and end go as actions to WorkoutNotificationService, and ending
 * first passes through a confirmation dialog held in WorkoutApp. Home starts a workout through
 * beginWorkoutAction, asking for the notification permission where the platform needs it, and
 * shows streaks from WorkoutRuntime.streakRuntime.
 */
package com.alnonor.exercises.workout

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.alnonor.exercises.BuildConfig
import com.alnonor.exercises.MusicMode
import com.alnonor.exercises.R
import com.alnonor.exercises.WorkoutNotificationService
import com.alnonor.exercises.WorkoutRuntime
import com.alnonor.exercises.ui.theme.BrandAccent
import com.alnonor.exercises.ui.theme.BrandBackground
import com.alnonor.exercises.ui.theme.BrandCoral
import com.alnonor.exercises.ui.theme.BrandInk
import com.alnonor.exercises.ui.theme.BrandMuted
import com.alnonor.exercises.ui.theme.BrandPanel

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Destination used only while no workout is running, paused, completed or ended; the guide is
 * entered from settings, and its back button returns to settings rather than home.
 */
private enum class Screen { HOME, SETTINGS, GUIDE }

/**
 * The whole app below the update host: home, the running workout, its end, settings and the
 * movement guide. The session's status picks the workout and end screens; otherwise [Screen] does.
 */
@Composable
fun WorkoutApp(
    speechReady: Boolean,
    onSpeak: (String) -> Unit,
    onStopSpeech: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onOpenDebugTools: () -> Unit,
) {
    // Kept with remember, so it lasts across recompositions but starts again at HOME when the
    // activity is recreated.
    var screen by remember { mutableStateOf(Screen.HOME) }
    // Held here rather than in HomeScreen, which leaves composition whenever another screen shows,
    // so the month the user browsed to is still shown on the return to home.
    var shownMonth by remember { mutableStateOf(CalendarMonth.current()) }
    // Set by both end buttons of WorkoutScreen and cleared by every button of the dialog and by
    // dismissing it; the workout is ended only from the dialog's confirm button.
    var confirmEnd by remember { mutableStateOf(false) }
    // Passed down as the MutableState itself so HomeScreen and beginWorkoutAction share one flag;
    // HomeScreen sets it before starting and keeps the start button disabled while it is true.
    val workoutStartRequestPending = remember { mutableStateOf(false) }
    // Drives the logo's fade and scale on home; at its initial 0 the logo is fully transparent
    // until runnerIllustrationAnimation moves it.
    val runnerProgress = remember { Animatable(0f) }

    // Without a plan there is no session; the home screen then shows the error instead of a start.
    val status = if (WorkoutRuntime.configurationError == null) {
        WorkoutRuntime.session.state.status
    } else {
        WorkoutStatus.IDLE
    }
    // safeDrawingPadding comes before verticalScroll, so the scrolling area stays inside the
    // system bars, while the 20 dp padding after it belongs to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandBackground)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Branches are tried in order, so a live or finished session shows whatever screen holds;
        // screen keeps its old value meanwhile, which is why the finished screen sets it back to
        // HOME.
        when {
            // RUNNING and PAUSED share one screen that switches its buttons on status; ending here
            // only raises confirmEnd.
            status == WorkoutStatus.RUNNING || status == WorkoutStatus.PAUSED ->
                WorkoutScreen(status, onEnd = { confirmEnd = true })
            // The session must be reset before leaving: status comes from the session, so without
            // the reset this branch would be picked again on the next composition and home could
            // not show.
            status == WorkoutStatus.COMPLETED || status == WorkoutStatus.ENDED ->
                FinishedScreen(status) {
                    WorkoutRuntime.session.reset()
                    screen = Screen.HOME
                }
            screen == Screen.SETTINGS -> SettingsScreen(
                onBack = { screen = Screen.HOME },
                onOpenGuide = { screen = Screen.GUIDE },
                onCheckForUpdates = onCheckForUpdates,
                onOpenDebugTools = onOpenDebugTools,
            )
            // Back leads to SETTINGS because the guide is opened from there.
            screen == Screen.GUIDE -> GuideScreen(
                speechReady = speechReady,
                onSpeak = onSpeak,
                onStopSpeech = onStopSpeech,
                onBack = { screen = Screen.SETTINGS },
            )
            else -> {
                // Keyed on Unit inside this branch, so the animation starts each time home enters
                // composition and is cancelled when another screen replaces it.
                LaunchedEffect(Unit) { runnerIllustrationAnimation(runnerProgress) }
                // runnerProgress.value is read here in WorkoutApp and handed down as a plain
                // Float.
                HomeScreen(
                    runnerProgress = runnerProgress.value,
                    workoutStartRequestPending = workoutStartRequestPending,
                    shownMonth = shownMonth,
                    onShowMonth = { shownMonth = it },
                    onOpenSettings = { screen = Screen.SETTINGS },
                )
            }
        }
    }
    // Drawn after the Column, so it sits over whichever screen is shown; confirm clears the flag
    // before sending ACTION_END, and the status change that follows comes from the service and
    // session.
    if (confirmEnd) {
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            icon = ComposableSingletons.exclamationBadge,
            title = ComposableSingletons.endWorkoutQuestion,
            text = ComposableSingletons.endWorkoutNote,
            confirmButton = {
                val context = LocalContext.current
                TextButton(
                    onClick = {
                        confirmEnd = false
                        WorkoutNotificationService.sendAction(context, WorkoutNotificationService.ACTION_END)
                    },
                    content = ComposableSingletons.endLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmEnd = false }, content = ComposableSingletons.continueTrainingLabel)
            },
        )
    }
}

/**
 * A ColumnScope extension, so its children can use align inside WorkoutApp's Column.
 */
@Composable
private fun ColumnScope.HomeScreen(
    runnerProgress: Float,
    workoutStartRequestPending: MutableState<Boolean>,
    shownMonth: CalendarMonth,
    onShowMonth: (CalendarMonth) -> Unit,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The callback passes the grant result on, so a denied permission still reaches
    // beginWorkoutAction, with false.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        scope.launch { beginWorkoutAction(context, granted, workoutStartRequestPending) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.app_name),
            color = BrandInk,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = onOpenSettings) {
            Image(
                painterResource(R.drawable.ic_exercises_settings),
                contentDescription = stringResource(R.string.settings_open),
            )
        }
    }
    // As runnerProgress goes from 0 to 1, alpha runs from 0 to 1 and scale from 0.8 to 1; at 0.5
    // the logo is half transparent and drawn at 0.9 of its size.
    Image(
        painterResource(R.mipmap.ic_launcher_art),
        contentDescription = null,
        modifier = Modifier
            .size(160.dp)
            .align(Alignment.CenterHorizontally)
            .graphicsLayer {
                alpha = runnerProgress
                scaleX = 0.8f + 0.2f * runnerProgress
                scaleY = scaleX
            },
    )
    // A configuration error replaces the start button with its message, so no workout can be
    // started without a plan.
    val error = WorkoutRuntime.configurationError
    if (error != null) {
        Text(error, color = BrandCoral)
    } else {
        // The flag is set before either path, so the button stays disabled while the permission
        // dialog is open or the start is in progress.
        Button(
            onClick = {
                workoutStartRequestPending.value = true
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Only Android 13 and newer ask for POST_NOTIFICATIONS at run time; older
                    // versions, or a permission already granted, go straight to beginWorkoutAction
                    // with true.
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    scope.launch { beginWorkoutAction(context, true, workoutStartRequestPending) }
                }
            },
            enabled = !workoutStartRequestPending.value,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletons.startTrainingLabel,
        )
    }
    // The snapshot is read during composition and passed down whole; the panel keeps no state
    // apart from the month it is handed.
    StreakPanel(WorkoutRuntime.streakRuntime.snapshot, shownMonth, onShowMonth)
}

/**
 * Shows the current and total streak, the earned milestones and a browsable month; month changes
 * go back up through onShowMonth because the month lives in WorkoutApp.
 */
@Composable
private fun StreakPanel(
    snapshot: WorkoutStreakSnapshot,
    shownMonth: CalendarMonth,
    onShowMonth: (CalendarMonth) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BrandPanel, MaterialTheme.shapes.medium)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row {
            Text("连续 ${snapshot.currentStreak} 天", color = BrandAccent, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("累计 ${snapshot.totalCompletedDays} 天", color = BrandInk)
        }
        // Milestones are sorted ascending before joining, so their order does not depend on the
        // collection's; an empty set shows a placeholder instead of an empty list.
        Text(
            if (snapshot.earnedMilestones.isEmpty()) "里程碑：暂无"
            else "里程碑：" + snapshot.earnedMilestones.sorted().joinToString("、") { "${it} 天" },
            color = BrandMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Moves by whole months through CalendarMonth.offset; WorkoutApp stores the result.
            TextButton(onClick = { onShowMonth(shownMonth.offset(-1)) }) { Text("上个月", color = BrandMuted) }
            Text(
                shownMonth.label(),
                color = BrandInk,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
            )
            TextButton(onClick = { onShowMonth(shownMonth.offset(1)) }) { Text("下个月", color = BrandMuted) }
        }
        MonthGrid(shownMonth, snapshot.completedDates)
    }
}

/** Weeks start on Monday; a completed day is drawn on an accent circle. */
@Composable
private fun MonthGrid(month: CalendarMonth, completedDates: Set<String>) {
    // clear() drops the current time fields so the instance is exactly the first of the month;
    // Calendar counts months from 0, hence month - 1, while the date key below uses month as 1 to
    // 12.
    val first = Calendar.getInstance().apply { clear(); set(month.year, month.month - 1, 1) }
    // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7; adding 5 modulo 7 gives the blanks
    // before a Monday-first week: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6.
    val leadingBlanks = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7
    val days = first.getActualMaximum(Calendar.DAY_OF_MONTH)
    // Zeros stand for blank cells: a 31-day month starting on a Wednesday gives 2 blanks plus 31
    // days, 33 cells, which chunk into five weeks whose last holds 5 days and is padded with 2
    // more zeros.
    val cells = List(leadingBlanks) { 0 } + (1..days)
    Row {
        // The header order must match the Monday-first offset above.
        listOf("一", "二", "三", "四", "五", "六", "日").forEach {
            Text(it, color = BrandMuted, fontSize = 12.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
        }
    }
    cells.chunked(7).forEach { week ->
        Row {
            (week + List(7 - week.size) { 0 }).forEach { day ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .padding(3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A zero cell still keeps its weighted square box, so the columns stay
                    // aligned.
                    if (day > 0) {
                        // The key is a four-digit year, two-digit month and two-digit day joined
                        // by dashes; Locale.ROOT keeps the digits ASCII in any user locale, and
                        // completedDates must use the same form for a day to count as done.
                        val done = String.format(Locale.ROOT, "%04d-%02d-%02d", month.year, month.month, day) in completedDates
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(if (done) BrandAccent else BrandBackground, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("$day", color = if (done) BrandBackground else BrandInk, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the running or paused workout and sends every control as an action to
 * WorkoutNotificationService rather than changing the session here.
 */
@Composable
private fun WorkoutScreen(status: WorkoutStatus, onEnd: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    // The screen stays on while a workout shows; KeepScreenOnDisposer lets it sleep again.
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposer(view)
    }
    val session = WorkoutRuntime.session
    val state = session.state
    // The index is clamped into the exercise list, so an index past the end shows the last
    // exercise instead of throwing; the list must not be empty, as coerceIn throws on an empty
    // range.
    val exercise = session.exercises[state.exerciseIndex.coerceIn(session.exercises.indices)]
    // Each phase gives a label and a big number; only REPETITIONS shows count over target, and
    // COMPLETE shows no number.
    val (phaseLabel, number) = when (state.phase) {
        WorkoutPhase.COUNTDOWN -> "准备开始" to "${state.remainingSeconds}"
        WorkoutPhase.REPETITIONS -> "计数" to "${state.count}/${exercise.target}"
        WorkoutPhase.PLANK -> "剩余秒数" to "${state.remainingSeconds}"
        WorkoutPhase.REST -> "休息，下一个动作" to "${state.remainingSeconds}"
        WorkoutPhase.SET_REST -> "组间休息" to "${state.remainingSeconds}"
        WorkoutPhase.COMPLETE -> "训练完成" to ""
    }
    Text(
        if (status == WorkoutStatus.PAUSED) "训练已暂停" else "训练进行中",
        color = BrandMuted,
    )
    // group is shown against the plan's rounds: the third group of four rounds reads 3/4.
    Text("第 ${state.group}/${session.plan.rounds} 组", color = BrandInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    Text(phaseLabel, color = BrandMuted)
    Text(number, color = BrandAccent, fontSize = 64.sp, fontWeight = FontWeight.Bold)
    Text(exercise.name, color = BrandInk, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    Text(exercise.instruction, color = BrandMuted, style = MaterialTheme.typography.bodySmall)
    // Read once per composition; ON sends ACTION_MUSIC_OFF and any other mode sends
    // ACTION_MUSIC_ON, though while enabled only OFF reaches that branch.
    val musicMode = WorkoutRuntime.musicMode
    TextButton(
        onClick = {
            WorkoutNotificationService.sendAction(
                context,
                if (musicMode == MusicMode.ON) WorkoutNotificationService.ACTION_MUSIC_OFF
                else WorkoutNotificationService.ACTION_MUSIC_ON,
            )
        },
        // Only ON and OFF switch; no track and a failed track have nothing to switch.
        enabled = musicMode == MusicMode.ON || musicMode == MusicMode.OFF,
    ) {
        Image(painterResource(R.drawable.ic_exercises_music), contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.size(8.dp))
        // The when has no else, so a new MusicMode value will not compile until it gets a label
        // here.
        Text(
            when (musicMode) {
                MusicMode.ON -> "背景音乐：开"
                MusicMode.OFF -> "背景音乐：关"
                MusicMode.FAILED -> "背景音乐播放失败"
                MusicMode.NO_TRACK -> "无背景音乐"
            },
            color = BrandInk,
        )
    }
    // Paused shows resume outlined and end filled; running shows pause filled and end outlined.
    // Both end buttons only call onEnd, which opens the confirmation.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (status == WorkoutStatus.PAUSED) {
            OutlinedButton(
                onClick = { WorkoutNotificationService.sendAction(context, WorkoutNotificationService.ACTION_RESUME) },
                modifier = Modifier.weight(1f),
                content = ComposableSingletons.continueTrainingLabel,
            )
            Button(onClick = onEnd, modifier = Modifier.weight(1f), content = ComposableSingletons.stopTrainingLabel)
        } else {
            Button(
                onClick = { WorkoutNotificationService.sendAction(context, WorkoutNotificationService.ACTION_PAUSE) },
                modifier = Modifier.weight(1f),
            ) {
                Image(painterResource(R.drawable.ic_exercises_pause), contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.size(8.dp))
                Text("暂停")
            }
            OutlinedButton(onClick = onEnd, modifier = Modifier.weight(1f), content = ComposableSingletons.stopTrainingOutlinedLabel)
        }
    }
}

/**
 * COMPLETED and ENDED share this screen and differ only in the title; the button's callback resets
 * the session in WorkoutApp.
 */
@Composable
private fun ColumnScope.FinishedScreen(status: WorkoutStatus, onBackToHome: () -> Unit) {
    Image(
        painterResource(R.drawable.ic_exercises_check),
        contentDescription = null,
        modifier = Modifier
            .size(96.dp)
            .align(Alignment.CenterHorizontally),
    )
    Text(
        if (status == WorkoutStatus.COMPLETED) "训练完成" else "训练已结束",
        color = BrandInk,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.align(Alignment.CenterHorizontally),
    )
    Button(onClick = onBackToHome, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.backToHomeLabel)
}

/**
 * Header with a back button and a title, used by settings and the guide.
 */
@Composable
private fun BackRow(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Image(
                painterResource(R.drawable.ic_exercises_back),
                contentDescription = stringResource(R.string.settings_back),
            )
        }
        Text(title, color = BrandInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One tappable row of the settings screen. */
@Composable
private fun SettingsRow(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // background comes before clickable and padding after it, so the whole padded panel takes the
    // tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BrandPanel, MaterialTheme.shapes.medium)
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Reached only from home; its rows open the guide and run the update check, and the version line
 * opens the debug tools.
 */
@Composable
private fun ColumnScope.SettingsScreen(
    onBack: () -> Unit,
    onOpenGuide: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onOpenDebugTools: () -> Unit,
) {
    BackRow(stringResource(R.string.settings_title), onBack)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BrandPanel, MaterialTheme.shapes.medium),
        content = ComposableSingletons.brandHeader,
    )
    SettingsRow(onClick = onOpenGuide) {
        Image(painterResource(R.drawable.ic_exercises_list), contentDescription = null, modifier = Modifier.size(24.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.settings_movement_guide), color = BrandInk)
            Text(stringResource(R.string.settings_movement_guide_subtitle), color = BrandMuted, style = MaterialTheme.typography.labelSmall)
        }
        ComposableSingletons.viewDetailsLabel(this)
        Image(painterResource(R.drawable.ic_exercises_chevron), contentDescription = null, modifier = Modifier.size(16.dp))
    }
    SettingsRow(onClick = onCheckForUpdates) {
        Image(painterResource(R.drawable.ic_exercises_refresh), contentDescription = null, modifier = Modifier.size(24.dp))
        Text(stringResource(R.string.settings_check_updates), color = BrandInk)
    }
    // The version line doubles as the entry to the debug tools on this screen.
    Text(
        stringResource(R.string.settings_version_format, BuildConfig.VERSION_NAME),
        color = BrandMuted,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .clickable(onClick = onOpenDebugTools),
    )
}

/**
 * Lists each exercise of the active plan with its instruction and a button that reads it aloud
 * through onSpeak.
 */
@Composable
private fun GuideScreen(
    speechReady: Boolean,
    onSpeak: (String) -> Unit,
    onStopSpeech: () -> Unit,
    onBack: () -> Unit,
) {
    // Leaving the guide, by its back button or otherwise, stops what it was reading.
    DisposableEffect(Unit) { onDispose { onStopSpeech() } }
    BackRow(stringResource(R.string.settings_movement_guide), onBack)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BrandPanel, MaterialTheme.shapes.medium),
        content = ComposableSingletons.guideSection,
    )
    // A null activePlan shows no exercise cards, only the guide section.
    WorkoutRuntime.activePlan?.exercises.orEmpty().forEach { exercise ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(BrandPanel, MaterialTheme.shapes.medium)
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Timed exercises show their target as seconds, others as a count.
                Text(
                    exercise.name + if (exercise.timed) " · ${exercise.target} 秒" else " · ${exercise.target} 个",
                    color = BrandInk,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // Disabled until speech is ready and for a blank instruction, so onSpeak is not
                // handed empty text.
                TextButton(
                    onClick = { onSpeak(exercise.instruction) },
                    enabled = speechReady && exercise.instruction.isNotBlank(),
                ) { Text("朗读") }
            }
            Text(exercise.instruction, color = BrandMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A link line in the guide; tapping it opens [url] in the browser. */
@Composable
fun GuideSourceLink(label: String, url: String) {
    val uriHandler = LocalUriHandler.current
    Text(
        label,
        color = BrandAccent,
        style = MaterialTheme.typography.bodySmall,
        textDecoration = TextDecoration.Underline,
        // A phone without a browser cannot open it; the tap then does nothing.
        modifier = Modifier.clickable { runCatching { uriHandler.openUri(url) } },
    )
}
