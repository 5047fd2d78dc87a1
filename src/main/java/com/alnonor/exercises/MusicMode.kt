/*
 * Lists the four states music playback can be in.
 */
package com.alnonor.exercises

enum class MusicMode {
    NO_TRACK,
    ON,
    OFF,
    FAILED
}
