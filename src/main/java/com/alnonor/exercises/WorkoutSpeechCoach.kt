/*
 * Turns workout prompt strings into speech, one message at a time. speakWithResult queues a
 * message with a callback, and playNextSpeech takes the first entry and hands it to
 * dispatchSpeech. dispatchSpeech matches known phrasings to chains of recorded mp3 clips from the
 * app assets, splicing in numbered clips and exercise names, and sends anything else to the
 * Android TextToSpeech engine. Each entry's callback fires once with true or false, and the next
 * entry starts 300 ms later. A generation counter, bumped by stopSpeech, turns every callback
 * captured before the stop into a no-op.
 */
package com.alnonor.exercises

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

class WorkoutSpeechCoach(private val context: Context) {
    /**
     * Compose state, so UI that reads it recomposes once setup finishes; it is true only if the
     * engine initialized and accepted the zh-CN language.
     */
    var speechReady by mutableStateOf(false)
        private set

    private var textToSpeech: TextToSpeech? = null
    /**
     * Separates an engine that is not ready yet from one that failed: until configureSpeech runs,
     * TTS requests are deferred rather than failed.
     */
    private var initializationFinished = false
    /**
     * Holds one deferred TTS request, which configureSpeech runs and clears.
     */
    private var pendingTts: (() -> Unit)? = null
    /**
     * Every MediaPlayer that is prepared or playing, so stopSpeech can stop and release them; a
     * callback releases a player only if it is the one that removes it from here.
     */
    private val numberPlayers = mutableSetOf<MediaPlayer>()
    /**
     * Completion callbacks keyed by utterance id; the progress listener removes the matching one
     * and runs it with true on done and false on error.
     */
    private val afterUtterance = mutableMapOf<String, (Boolean) -> Unit>()
    private val speechQueue = SpeechQueue()
    private val speechHandler = Handler(Looper.getMainLooper())
    /**
     * True from the moment an entry is taken until 300 ms after it completes, so only one entry
     * plays at a time.
     */
    private var processingSpeech = false
    /**
     * Each closure captures the value current when it was made and does nothing once stopSpeech
     * has incremented it.
     */
    private var speechGeneration = 0
    /**
     * Ends the current entry with false; asset and TTS failures call this instead of holding the
     * entry's callback themselves.
     */
    private var activeFailure: (() -> Unit)? = null

    init {
        // Configuration is posted to the main looper, the same looper the delayed queue steps run
        // on.
        textToSpeech = TextToSpeech(context) { status ->
            Handler(Looper.getMainLooper()).post { configureSpeech(status) }
        }
    }

    fun release() {
        stopSpeech()
        textToSpeech?.shutdown()
        textToSpeech = null
    }

    fun speak(message: String) = speak(message, {})

    /**
     * Drops the success flag, so the callback runs whether the message played or failed.
     */
    fun speak(message: String, onComplete: () -> Unit) =
        speakWithResult(message) { onComplete() }

    fun speakWithResult(message: String, onComplete: (Boolean) -> Unit) {
        Log.i("WorkoutTTS", "queue: $message")
        speechQueue.add(message, onComplete)
        playNextSpeech()
    }

    private fun playNextSpeech() {
        // Entered from speakWithResult and from the delayed step after each completion; it returns
        // early while an entry is active.
        if (processingSpeech || speechQueue.isEmpty()) return
        processingSpeech = true
        val generation = speechGeneration
        val entry = speechQueue.removeFirst()
        var completed = false
        // The flag and generation check stop a second call for the same entry, such as a failure
        // reported after success, and any call from before a stop.
        val complete = { success: Boolean ->
            if (generation == speechGeneration && !completed) {
                completed = true
                activeFailure = null
                entry.onComplete(success)
                // onComplete may itself call stopSpeech; rechecking keeps a stale follow-up from
                // being scheduled.
                if (generation == speechGeneration) {
                    speechHandler.postDelayed({
                        // A stop during the 300 ms gap must not restart the queue under the old
                        // generation.
                        if (generation == speechGeneration) {
                            processingSpeech = false
                            playNextSpeech()
                        }
                    }, 300)
                }
            }
        }
        // Set before dispatch, so a failure anywhere along the clip or TTS chain finishes this
        // entry with false and the queue moves on.
        activeFailure = { complete(false) }
        dispatchSpeech(entry.message, generation) { complete(true) }
    }

    private fun dispatchSpeech(message: String, generation: Int, onComplete: () -> Unit) {
        if (generation != speechGeneration) return
        // Recorded number clips only cover 1..45; any other number goes to TTS.
        if (Regex("\\d+").findAll(message).all {
            it.value.toIntOrNull() in 1..45
        }) {
        when (message) {
            "暂停训练" -> return playAssetSequence(listOf("voice/prompts/pause.mp3"), generation, onComplete)
            "继续训练" -> return playAssetSequence(listOf("voice/prompts/resume.mp3"), generation, onComplete)
            "结束训练" -> return playAssetSequence(listOf("voice/prompts/end_training.mp3"), generation, onComplete)
            "加油" -> return playAssetSequence(listOf("voice/prompts/plank_encouragement.mp3"), generation, onComplete)
            "休息一下" -> return playAssetSequence(listOf("voice/prompts/rest.mp3"), generation, onComplete)
            "第一组完成，休息30秒" -> return playAssetSequence(listOf("voice/prompts/first_group_rest_30.mp3"), generation, onComplete)
        }
        // "休息15秒" plays rest.mp3, N015.mp3 and seconds.mp3.
        Regex("""^休息(\d+)秒$""").matchEntire(message)?.let { match ->
            return playAssetSequence(listOf("voice/prompts/rest.mp3", numberAsset(match.groupValues[1].toInt()), "voice/prompts/seconds.mp3"), generation, onComplete)
        }
        Regex("""^(.+)，休息(\d+)秒$""").matchEntire(message)?.let { match ->
            val prefix = match.groupValues[1]
            val seconds = match.groupValues[2]
            val prompts = when (prefix) {
                "动作完成" -> listOf("voice/prompts/complete.mp3")
                "第一组完成" -> listOf("voice/prompts/first_group.mp3", "voice/prompts/complete.mp3")
                else -> emptyList()
            }
            // An unlisted prefix, such as "热身完成，休息20秒", is spoken whole by TTS, number included.
            if (prompts.isEmpty()) return speakWithCompletion(message, generation, onComplete)
            return playAssetSequence(prompts + listOf("voice/prompts/rest.mp3", numberAsset(seconds.toInt()), "voice/prompts/seconds.mp3"), generation, onComplete)
        }
        Regex("""^还剩(\d+)秒$""").matchEntire(message)?.let { match ->
            return playAssetSequence(listOf("voice/prompts/remaining.mp3", numberAsset(match.groupValues[1].toInt()), "voice/prompts/seconds.mp3"), generation, onComplete)
        }
        if (message == "训练完成，做得很好") return playAssetSequence(listOf("voice/prompts/complete_training.mp3", "voice/prompts/well_done.mp3"), generation, onComplete)
        // The name has no recorded asset, so speakWithCompletion speaks it by TTS and complete.mp3
        // follows.
        if (message == "平板支撑完成") {
            return speakWithCompletion("平板支撑", generation) {
                playAssetSequence(listOf("voice/prompts/complete.mp3"), generation, onComplete)
            }
        }
        // "开始深蹲，20个" plays go.mp3, then the 深蹲 clip, then N020.mp3 and count_unit.mp3. A "目标"
        // phrasing fails here because digits must directly follow the comma, and the next pattern
        // catches it instead.
        Regex("""^开始(.+)，(\d+)(个|秒)$""").matchEntire(message)?.let { match ->
            val exercise = match.groupValues[1]
            val count = match.groupValues[2]
            val unit = match.groupValues[3]
            return playAssetSequence(listOf("voice/prompts/go.mp3"), generation) {
                speakWithCompletion(exercise, generation) {
                    playAssetSequence(listOf(numberAsset(count.toInt()), if (unit == "秒") "voice/prompts/seconds.mp3" else "voice/prompts/count_unit.mp3"), generation, onComplete)
                }
            }
        }
        // Same chain as above, with goal.mp3 before the number.
        Regex("""^开始(.+)，目标(\d+)(个|秒)$""").matchEntire(message)?.let { match ->
            val exercise = match.groupValues[1]
            val count = match.groupValues[2]
            val unit = match.groupValues[3]
            return playAssetSequence(listOf("voice/prompts/go.mp3"), generation) {
                speakWithCompletion(exercise, generation) {
                    val unitPrompt = if (unit == "秒") "voice/prompts/seconds.mp3" else "voice/prompts/count_unit.mp3"
                    playAssetSequence(listOf("voice/prompts/goal.mp3", numberAsset(count.toInt()), unitPrompt), generation, onComplete)
                }
            }
        }
        Regex("""^第二组开始，(.+)，(\d+)个$""").matchEntire(message)?.let { match ->
            val exercise = match.groupValues[1]
            val count = match.groupValues[2]
            // Only the 个 unit is accepted here; the number and the unit clip run as two sequences,
            // one after the other.
            return playAssetSequence(listOf("voice/prompts/second_group.mp3", "voice/prompts/go.mp3"), generation) {
                speakWithCompletion(exercise, generation) {
                    playAssetSequence(listOf(numberAsset(count.toInt())), generation) {
                        playAssetSequence(listOf("voice/prompts/count_unit.mp3"), generation, onComplete)
                    }
                }
            }
        }
        // A bare number such as "7" plays N007.mp3 alone.
        message.toIntOrNull()?.takeIf { it in 1..45 }?.let { number ->
            return playAssetSequence(
                listOf(numberAsset(number)),
                generation,
                onComplete,
            )
        }
        }
        // Reached for messages with an out-of-range number or with no matching pattern.
        speakWithCompletion(message, generation, onComplete)
    }

    fun stopSpeech() {
        // Invalidates every closure captured so far; the callbacks of dropped entries are never
        // called, not even with false.
        speechGeneration += 1
        speechQueue.clear()
        // Lets the next speakWithResult start at once instead of waiting for the old 300 ms step.
        processingSpeech = false
        activeFailure = null
        textToSpeech?.stop()
        afterUtterance.clear()
        pendingTts = null
        // stop() can throw IllegalStateException in some player states, so it is wrapped, and
        // release() still runs.
        numberPlayers.toList().forEach { player ->
            runCatching { player.stop() }
            player.release()
        }
        numberPlayers.clear()
    }

    /**
     * Pads to three digits: 7 becomes voice/numbers/N007.mp3 and 30 becomes N030.mp3.
     */
    private fun numberAsset(number: Int): String =
        "voice/numbers/N${number.toString().padStart(3, '0')}.mp3"

    private fun speakWithCompletion(message: String, generation: Int, onComplete: () -> Unit) {
        if (generation != speechGeneration) return
        // Only these two names have recorded clips; any other text goes to TTS.
        val exerciseAssets = mapOf(
            "深蹲" to "voice/exercises/deep-squat.mp3",
            "登山跑" to "voice/exercises/trail-running.mp3",
        )
        exerciseAssets[message]?.let { path ->
            val available = runCatching { context.assets.openFd(path).use {} }.isSuccess
            if (available) return playAssetSequence(listOf(path), generation, onComplete)
        }
        // Deferred until configureSpeech runs, which invokes it whether init succeeded or not.
        if (!initializationFinished) {
            pendingTts = { speakWithCompletion(message, generation, onComplete) }
            return
        }
        // With no usable engine, the entry ends with false.
        if (!speechReady) {
            activeFailure?.invoke()
            return
        }
        // nanoTime keeps ids distinct between requests, so an old done event cannot complete a
        // newer utterance.
        val utteranceId = "workout-${System.nanoTime()}"
        // Success continues the caller's chain; failure ends the whole entry through
        // activeFailure.
        afterUtterance[utteranceId] = { success ->
            if (generation == speechGeneration) {
                if (success) onComplete() else activeFailure?.invoke()
            }
        }
        // QUEUE_FLUSH drops anything the engine is still speaking.
        val result = textToSpeech?.speak(
            message,
            TextToSpeech.QUEUE_FLUSH,
            null,
            utteranceId,
        )
        // A rejected request gets no progress event, so its callback is removed here and run with
        // false.
        if (result != TextToSpeech.SUCCESS) afterUtterance.remove(utteranceId)?.invoke(false)
    }

    /**
     * Plays the clips in order, with a new MediaPlayer for each and 120 ms between them, and calls
     * onComplete after the last one. A failure on any clip ends the entry through activeFailure
     * and skips the rest.
     */
    private fun playAssetSequence(paths: List<String>, generation: Int, onComplete: () -> Unit = {}) {
        fun playAt(index: Int) {
            if (generation != speechGeneration) return
            // An empty list completes at once.
            if (index >= paths.size) return onComplete()
            var player: MediaPlayer? = null
            try {
                // The clip is read through its offset and length inside the asset descriptor,
                // which use closes after prepare and start.
                context.assets.openFd(paths[index]).use { asset ->
                    val mediaPlayer = MediaPlayer().also { player = it }.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        )
                        setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
                        setOnCompletionListener { completed ->
                            if (numberPlayers.remove(completed)) {
                                completed.release()
                                if (generation == speechGeneration) {
                                    speechHandler.postDelayed({
                                        playAt(index + 1)
                                    }, 120)
                                }
                            }
                        }
                        setOnErrorListener { errored, what, extra ->
                            Log.w("WorkoutTTS", "recorded prompt error: path=${paths[index]} what=$what extra=$extra")
                            if (numberPlayers.remove(errored)) {
                                errored.release()
                                if (generation == speechGeneration) {
                                    activeFailure?.invoke()
                                }
                            }
                            // Returning true marks the error as handled, so the completion
                            // listener is not also called.
                            true
                        }
                        prepare()
                    }
                    numberPlayers.add(mediaPlayer)
                    mediaPlayer.start()
                }
            } catch (error: Exception) {
                // player is null when openFd threw before any MediaPlayer was made.
                player?.let {
                    numberPlayers.remove(it)
                    runCatching { it.release() }
                }
                Log.w("WorkoutTTS", "recorded prompt unavailable: ${paths[index]}", error)
                activeFailure?.invoke()
            }
        }
        playAt(0)
    }

    /**
     * Plays one numbered clip outside the queue, with no generation check or callback. It returns
     * true once playback has started, and false for text outside 1..45 or for a clip that could
     * not be opened or prepared.
     */
    private fun playNumberClip(message: String): Boolean {
        val number = message.toIntOrNull()?.takeIf { it in 1..45 } ?: return false
        var player: MediaPlayer? = null
        try {
            context.assets.openFd(numberAsset(number)).use { asset ->
                val mediaPlayer = MediaPlayer().also { player = it }.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
                    setOnCompletionListener {
                        Log.i("WorkoutTTS", "recorded number complete: $number")
                        numberPlayers.remove(it)
                        it.release()
                    }
                    setOnErrorListener { errored, what, extra ->
                        Log.w("WorkoutTTS", "number clip error: number=$number what=$what extra=$extra")
                        numberPlayers.remove(errored)
                        errored.release()
                        true
                    }
                    prepare()
                }
                numberPlayers.add(mediaPlayer)
                mediaPlayer.start()
                Log.i("WorkoutTTS", "recorded number started: $number")
            }
            return true
        } catch (error: Exception) {
            player?.let {
                numberPlayers.remove(it)
                runCatching { it.release() }
            }
            Log.w("WorkoutTTS", "number clip unavailable; falling back to TTS: $number", error)
            return false
        }
    }

    private fun configureSpeech(status: Int) {
        // Set first, so a deferred request now takes the ready or failed path instead of being
        // deferred again.
        initializationFinished = true
        val engine = textToSpeech
        if (status == TextToSpeech.SUCCESS && engine != null) {
            val languageResult = engine.setLanguage(Locale.forLanguageTag("zh-CN"))
            // The Chinese voice names are only logged.
            val chineseVoices = engine.voices.orEmpty().filter { it.locale.language == "zh" }.map { it.name }
            Log.i("WorkoutTTS", "language=$languageResult chineseVoices=$chineseVoices")
            // LANG_AVAILABLE is the lowest success code; negative results mean missing language
            // data or an unsupported language.
            speechReady = languageResult >= TextToSpeech.LANG_AVAILABLE
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    Log.i("WorkoutTTS", "started: $utteranceId")
                }

                override fun onDone(utteranceId: String?) {
                    Log.i("WorkoutTTS", "done: $utteranceId")
                    // Posted to the main looper, so afterUtterance changes on the same thread as
                    // the handler steps.
                    Handler(Looper.getMainLooper()).post {
                        utteranceId?.let { afterUtterance.remove(it)?.invoke(true) }
                    }
                }

                override fun onError(utteranceId: String?) {
                    Log.e("WorkoutTTS", "utterance error: $utteranceId")
                    Handler(Looper.getMainLooper()).post {
                        utteranceId?.let { afterUtterance.remove(it)?.invoke(false) }
                    }
                }
            })
            // Runs after the listener is set, so the deferred utterance's done event is delivered.
            val pending = pendingTts
            pendingTts = null
            pending?.invoke()
        } else {
            speechReady = false
            Log.e("WorkoutTTS", "engine init failed: status=$status")
            // The deferred request still runs, so it reaches the not-ready branch and fails its
            // entry instead of waiting forever.
            val pending = pendingTts
            pendingTts = null
            pending?.invoke()
        }
    }

}
