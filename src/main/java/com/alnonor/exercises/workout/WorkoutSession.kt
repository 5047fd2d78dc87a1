/*
 * Compose-observable state machine for a workout, which runs a plan's exercises for a number of
 * rounds. The caller drives it with tick(), and each tick counts as one second. Each tick moves
 * through the initial countdown, a repetition or timed phase, an exercise rest or set rest, and
 * finally completion. Every transition returns the messages to announce. After an exercise starts,
 * ticks are ignored until the caller acknowledges that exact introduction string, so the timer
 * does not run while it is spoken. onCompleted fires when the last exercise of the last round
 * finishes.
 */
package com.alnonor.exercises.workout

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class WorkoutSession(
    initialPlan: WorkoutPlan,
    private val onCompleted: () -> Unit = {},
) {
    var plan by mutableStateOf(initialPlan)
        private set
    val exercises: List<Exercise>
        get() = plan.exercises
    var state by mutableStateOf(WorkoutSnapshot(remainingSeconds = initialPlan.initialCountdownSeconds))
        private set
    // Non-null while an exercise introduction awaits acknowledgement; tick returns nothing until
    // it is cleared.
    var pendingIntroduction by mutableStateOf<String?>(null)
        private set

    // 只能在空闲状态切换，避免一次训练被插入新的动作或组数。
    fun selectPlan(newPlan: WorkoutPlan) {
        check(state.status == WorkoutStatus.IDLE) { "A plan can only be changed while idle" }
        plan = newPlan
        reset()
    }

    // 播放端确认介绍播报后才继续计时。
    fun acknowledgeIntroduction(message: String) {
        // Only an exact match while running clears it, so an acknowledgement for an older message
        // has no effect.
        if (state.status == WorkoutStatus.RUNNING && pendingIntroduction == message) {
            pendingIntroduction = null
        }
    }

    // Starts from a fresh snapshot at exercise 0. With a countdown of 3, "3" is returned now, the
    // next ticks return "2" and "1", and the third tick begins the first exercise. With 0, the
    // first exercise begins immediately.
    fun start(): List<String> {
        pendingIntroduction = null
        state = WorkoutSnapshot(
            status = WorkoutStatus.RUNNING,
            remainingSeconds = plan.initialCountdownSeconds,
        )
        if (plan.initialCountdownSeconds > 0) {
            return listOf(plan.initialCountdownSeconds.toString())
        }
        return beginExercise()
    }

    fun pause() {
        if (state.status == WorkoutStatus.RUNNING) {
            state = state.copy(status = WorkoutStatus.PAUSED)
        }
    }

    fun resume() {
        if (state.status == WorkoutStatus.PAUSED) {
            state = state.copy(status = WorkoutStatus.RUNNING)
        }
    }

    // Keeps phase and counters and changes only the status; tick ignores ENDED, so reset() is
    // needed to run again.
    fun end() {
        pendingIntroduction = null
        state = state.copy(status = WorkoutStatus.ENDED)
    }

    fun reset() {
        pendingIntroduction = null
        state = WorkoutSnapshot(remainingSeconds = plan.initialCountdownSeconds)
    }

    fun tick(): List<String> {
        // Paused, ended, idle or completed sessions, and sessions awaiting an introduction, do not
        // advance.
        if (state.status != WorkoutStatus.RUNNING || pendingIntroduction != null) return emptyList()
        return when (state.phase) {
            WorkoutPhase.COUNTDOWN -> if (state.remainingSeconds > 1) {
                state = state.copy(remainingSeconds = state.remainingSeconds - 1)
                listOf(state.remainingSeconds.toString())
            } else {
                beginExercise()
            }
            WorkoutPhase.REPETITIONS -> tickRepetitions()
            WorkoutPhase.PLANK -> tickPlank()
            WorkoutPhase.REST -> tickRest()
            WorkoutPhase.SET_REST -> tickSetRest()
            WorkoutPhase.COMPLETE -> emptyList()
        }
    }

    private fun beginExercise(): List<String> {
        // Requires a valid exerciseIndex; a plan with no exercises makes this indexing throw.
        val exercise = exercises[state.exerciseIndex]
        state = state.copy(
            phase = if (exercise.timed) WorkoutPhase.PLANK else WorkoutPhase.REPETITIONS,
            count = 0,
            remainingSeconds = if (exercise.timed) exercise.target else 0,
            repetitionElapsedSeconds = 0,
        )
        val unit = if (exercise.timed) "秒" else "个"
        val introduction = when {
            // Wording that names the group is used only for a repetition exercise at index 0 in
            // group 2 or later, e.g. group 3 yields "第3组开始…".
            state.group > 1 && state.exerciseIndex == 0 && !exercise.timed -> {
                val groupWord = if (state.group == 2) "第二组" else "第${state.group}组"
                "${groupWord}开始，${exercise.name}，${exercise.target}个"
            }
            else -> "开始${exercise.name}，目标${exercise.target}$unit"
        }
        pendingIntroduction = introduction
        return listOf(introduction)
    }

    private fun tickRepetitions(): List<String> {
        val exercise = exercises[state.exerciseIndex]
        // One count is produced per repetitionSeconds ticks. With 2 seconds and target 3, ticks 2
        // and 4 announce "1" and "2", and tick 6 announces "3" and finishes the exercise. A value
        // of 1 or less counts on every tick.
        val elapsed = state.repetitionElapsedSeconds + 1
        if (elapsed < exercise.repetitionSeconds) {
            state = state.copy(repetitionElapsedSeconds = elapsed)
            return emptyList()
        }
        val count = state.count + 1
        if (count < exercise.target) {
            state = state.copy(count = count, repetitionElapsedSeconds = 0)
            return listOf(count.toString())
        }
        // The count is pinned to the target so the finished state shows exactly the target number.
        state = state.copy(count = exercise.target, repetitionElapsedSeconds = 0)
        val statusMessages = listOf(exercise.target.toString())
        return statusMessages + finishExercise()
    }

    // 计时动作在剩余 30/15/10/5 秒时播报提示。
    private fun tickPlank(): List<String> {
        // Reaching 0 finishes the exercise in the same tick. Otherwise the remaining time is
        // stored, and 30, 10 and 5 announce the time left while 15 announces encouragement.
        val remaining = state.remainingSeconds - 1
        if (remaining <= 0) {
            state = state.copy(remainingSeconds = 0)
            return listOf(exercises[state.exerciseIndex].name + "完成") + finishExercise()
        }
        state = state.copy(remainingSeconds = remaining)
        return when (remaining) {
            30 -> listOf("还剩30秒")
            15 -> listOf("加油")
            10 -> listOf("还剩10秒")
            5 -> listOf("还剩5秒")
            else -> emptyList()
        }
    }

    // 动作间休息与组间休息分开：同一组内只使用 exerciseRestSeconds，组末才使用 roundRestSeconds。
    private fun finishExercise(): List<String> {
        // The last exercise of a group ends the group; the session either moves on to the next
        // group or completes.
        if (state.exerciseIndex == exercises.lastIndex) {
            return if (state.group < plan.rounds) {
                // 组间休息为 0 秒时直接开始下一组，不进入 SET_REST。
                if (plan.roundRestSeconds == 0) {
                    state = state.copy(
                        group = state.group + 1,
                        exerciseIndex = 0,
                        count = 0,
                    )
                    beginExercise()
                } else {
                    state = state.copy(
                        phase = WorkoutPhase.SET_REST,
                        remainingSeconds = plan.roundRestSeconds,
                    )
                    // A first group with a 30-second rest uses fixed wording; every other case
                    // builds the message from the group and rest length.
                    listOf(
                        if (state.group == 1 && plan.roundRestSeconds == 30) "第一组完成，休息30秒"
                        else "第${state.group}组完成，休息${plan.roundRestSeconds}秒",
                    )
                }
            } else {
                // onCompleted runs before the final message is returned.
                state = state.copy(status = WorkoutStatus.COMPLETED, phase = WorkoutPhase.COMPLETE)
                onCompleted()
                listOf("训练完成，做得很好")
            }
        }
        // 动作间休息为 0 秒时直接进入下一个动作。
        if (plan.exerciseRestSeconds == 0) {
            state = state.copy(
                exerciseIndex = state.exerciseIndex + 1,
                count = 0,
                repetitionElapsedSeconds = 0,
            )
            return beginExercise()
        }
        // The index already advances here, so during REST it points at the upcoming exercise and
        // tickRest only has to begin it.
        state = state.copy(
            phase = WorkoutPhase.REST,
            exerciseIndex = state.exerciseIndex + 1,
            count = 0,
            remainingSeconds = plan.exerciseRestSeconds,
        )
        return listOf("休息一下")
    }

    // 动作间休息倒计时：最后三秒报数，归零时开始下一个动作。
    private fun tickRest(): List<String> {
        // A 5-second rest is silent on the first tick, announces "3", "2" and "1", and begins the
        // next exercise on the fifth tick.
        val remaining = state.remainingSeconds - 1
        if (remaining <= 0) {
            return beginExercise()
        }
        state = state.copy(remainingSeconds = remaining)
        return if (remaining in 1..3) listOf(remaining.toString()) else emptyList()
    }

    // 组间休息倒计时：剩余 20/10 秒时提示，最后三秒报数，归零时开始下一组。
    private fun tickSetRest(): List<String> {
        val remaining = state.remainingSeconds - 1
        if (remaining <= 0) {
            // The group number advances only when the set rest ends, so it still shows the
            // finished group during SET_REST.
            state = state.copy(group = state.group + 1, exerciseIndex = 0, count = 0)
            return beginExercise()
        }
        state = state.copy(remainingSeconds = remaining)
        return when (remaining) {
            1, 2, 3 -> listOf(remaining.toString())
            10, 20 -> listOf("还剩${remaining}秒")
            else -> emptyList()
        }
    }

}
