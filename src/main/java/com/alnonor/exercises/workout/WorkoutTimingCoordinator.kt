/*
 * Drives a WorkoutSession's timing by turning its transitions into spoken messages and scheduled
 * ticks. Start, pause, resume and end each invalidate first, then update the session and announce
 * the change. When a pending introduction is delivered, ticking waits until its speech callback
 * reports success, and a failure pauses the session. A generation counter compared inside
 * callbacks drops results from speech begun before the latest invalidation.
 */
package com.alnonor.exercises.workout

class WorkoutTimingCoordinator(
    private val session: WorkoutSession,
    private val speak: (String, (Boolean) -> Unit) -> Unit,
    private val stopSpeech: () -> Unit,
    private val schedule: (() -> Unit) -> Unit,
    private val cancelSchedule: () -> Unit,
    private val onChanged: () -> Unit,
    private val onSpeechFailure: () -> Unit
) {
    // Bumped on every invalidation so stale speech callbacks are ignored.
    private var generation = 0L
    /**
     * Set while a pending introduction is being spoken, so scheduleRunning neither delivers it
     * twice nor starts ticking early.
     */
    private var introductionInFlight = false

    fun start() {
        invalidate()
        deliver(session.start())
    }

    fun tick() {
        if (session.state.status != WorkoutStatus.RUNNING) return
        deliver(session.tick())
    }

    fun pause() {
        if (session.state.status != WorkoutStatus.RUNNING) return
        invalidate()
        session.pause()
        speak("暂停训练") {}
        onChanged()
    }

    fun resume() {
        if (session.state.status != WorkoutStatus.PAUSED) return
        invalidate()
        session.resume()
        speak("继续训练") {}
        // An introduction still unacknowledged at pause time is spoken again, and ticking resumes
        // only after it finishes; otherwise ticks are scheduled at once.
        session.pendingIntroduction?.let { deliver(listOf(it)) } ?: run {
            onChanged()
            schedule(::tick)
        }
    }

    fun end() {
        invalidate()
        session.end()
        speak("结束训练") {}
        onChanged()
    }

    fun shutdown() {
        invalidate()
    }

    fun scheduleRunning() {
        if (session.state.status != WorkoutStatus.RUNNING || introductionInFlight) return
        session.pendingIntroduction?.let { deliver(listOf(it)) } ?: schedule(::tick)
    }

    private fun deliver(messages: List<String>) {
        // Captured before speaking so the callback can tell whether the session has moved on to a
        // different introduction.
        val pending = session.pendingIntroduction
        val startedGeneration = generation
        onChanged()
        messages.forEach { message ->
            if (message == pending) {
                introductionInFlight = true
                speak(message) { spoken ->
                    if (startedGeneration != generation ||
                        session.state.status != WorkoutStatus.RUNNING ||
                        session.pendingIntroduction != pending
                    ) return@speak
                    // Reached only if nothing was invalidated since delivery, the session still
                    // runs and the same introduction is pending.
                    introductionInFlight = false
                    if (spoken) {
                        session.acknowledgeIntroduction(message)
                        onChanged()
                        schedule(::tick)
                    } else {
                        // A failed introduction stops everything and pauses the session;
                        // onSpeechFailure lets the caller report it.
                        invalidate()
                        session.pause()
                        onChanged()
                        onSpeechFailure()
                    }
                }
            } else {
                speak(message) {}
            }
        }
        // With an introduction pending, its speech callback schedules the tick instead.
        if (pending == null && session.state.status == WorkoutStatus.RUNNING) schedule(::tick)
    }

    private fun invalidate() {
        generation++
        introductionInFlight = false
        // Cancelling the scheduled tick and stopping speech keeps no old tick or utterance running
        // past a state change.
        cancelSchedule()
        stopSpeech()
    }
}
