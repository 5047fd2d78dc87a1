/*
 * Drives one background-music player for a workout. start maps a track id to an asset path, builds
 * a player with the injected factory and hooks its failure callback. pause, resume and setEnabled
 * only change flags and then call updatePlayback, which calls play or pause only when the wanted
 * state differs from the last one applied. Any exception or reported failure releases the player
 * and sets mode to FAILED, while stop releases it and resets to NO_TRACK so that start can run
 * again.
 */
package com.alnonor.exercises

import com.alnonor.exercises.workout.BackgroundMusicCatalog

class WorkoutMusicController(
    private val playerFactory: (String) -> MusicPlayer,
) {
    var mode: MusicMode = MusicMode.NO_TRACK
        private set

    private var started = false
    private var paused = false
    private var player: MusicPlayer? = null
    private var playing = false

    fun start(trackId: String?) {
        // Repeated start calls are ignored until stop clears this flag.
        if (started) return
        started = true
        paused = false
        if (trackId == null) return

        val trackPath = BackgroundMusicCatalog.assetPathFor(trackId)
        if (trackPath == null) {
            mode = MusicMode.FAILED
            return
        }

        try {
            val musicPlayer = playerFactory(trackPath)
            player = musicPlayer
            (musicPlayer as? MusicPlayerFailureSource)?.onFailure = {
                fail()
            }
            mode = MusicMode.ON
            updatePlayback()
        } catch (_: Exception) {
            fail()
        }
    }

    fun pause() {
        paused = true
        updatePlayback()
    }

    fun resume() {
        paused = false
        updatePlayback()
    }

    fun setEnabled(enabled: Boolean) {
        // NO_TRACK and FAILED stay as they are, so only a working track can be switched between ON
        // and OFF.
        if (mode != MusicMode.ON && mode != MusicMode.OFF) return
        mode = if (enabled) MusicMode.ON else MusicMode.OFF
        updatePlayback()
    }

    fun stop() {
        releasePlayer()
        started = false
        paused = false
        mode = MusicMode.NO_TRACK
    }

    private fun updatePlayback() {
        val currentPlayer = player ?: return
        val shouldPlay = mode == MusicMode.ON && !paused
        // playing mirrors the last successful call, so resume while mode is OFF makes no player
        // call.
        if (playing == shouldPlay) return

        try {
            if (shouldPlay) currentPlayer.play() else currentPlayer.pause()
            playing = shouldPlay
        } catch (_: Exception) {
            fail()
        }
    }

    private fun fail() {
        releasePlayer()
        mode = MusicMode.FAILED
    }

    private fun releasePlayer() {
        val currentPlayer = player
        // Fields are cleared before release, so later updatePlayback calls find no player even if
        // release throws; that exception is swallowed.
        player = null
        playing = false
        try {
            (currentPlayer as? MusicPlayerFailureSource)?.onFailure = null
            currentPlayer?.release()
        } catch (_: Exception) {
        }
    }
}
