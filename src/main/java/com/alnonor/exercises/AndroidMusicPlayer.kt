/*
 * Plays one asset track on a loop through a MediaPlayer at a low fixed volume, preparing it
 * synchronously during construction. Any playback error calls onFailure and then releases the
 * player. Calling release more than once does nothing, and play or pause throw once it has run.
 */
package com.alnonor.exercises

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

class AndroidMusicPlayer(
    context: Context,
    assetPath: String
) : MusicPlayer, MusicPlayerFailureSource {
    private val player = MediaPlayer()
    private var released = false

    override var onFailure: (() -> Unit)? = null

    init {
        try {
            // Returning true marks the error as handled. The finally block releases the player
            // even when the callback throws.
            player.setOnErrorListener { _, _, _ ->
                try {
                    onFailure?.invoke()
                } finally {
                    release()
                }
                true
            }
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            context.assets.openFd(assetPath).use { asset ->
                player.setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
                player.isLooping = true
                player.setVolume(MUSIC_VOLUME, MUSIC_VOLUME)
                player.prepare()
            }
        } catch (e: Exception) {
            // Any failure from release is swallowed here, so the caller sees the original setup
            // exception.
            runCatching { release() }
            throw e
        }
    }

    override fun play() {
        check(!released) { "Music player already released" }
        player.start()
    }

    override fun pause() {
        check(!released) { "Music player already released" }
        player.pause()
    }

    override fun release() {
        if (released) return
        released = true
        // The callback is dropped so the released player holds no reference to its listener.
        onFailure = null
        player.release()
    }

    private companion object {
        const val MUSIC_VOLUME = 0.15f
    }
}
