/*
 * Looping-track control: start, pause, and free its resources.
 */
package com.alnonor.exercises

interface MusicPlayer {
    fun play()
    fun pause()
    fun release()
}
