/*
 * Exposes a callback that the player invokes when playback fails.
 */
package com.alnonor.exercises

interface MusicPlayerFailureSource {
    var onFailure: (() -> Unit)?
}
