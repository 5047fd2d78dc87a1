/*
 * Maps a fixed set of track ids to bundled mp3 asset paths.
 */
package com.alnonor.exercises.workout

/** Immutable built-in tracks. */
internal object BackgroundMusicCatalog {
    private val assetsById = mapOf(
        "train_bgm_01" to "bgm/56fa0d6256994eb903b957b4.mp3",
        "train_bgm_02" to "bgm/56fa0da956994eb903b957bc.mp3",
        "train_bgm_03" to "bgm/578ee86b43c82c9b1029e760.mp3",
        "train_bgm_04" to "bgm/578ee86b43c82c9b1029e764.mp3",
        "train_bgm_05" to "bgm/57a09d8a7fcccc8c21d2e7a1.mp3",
    )

    /**
     * Exact, case-sensitive key match; any unknown id yields null.
     */
    fun assetPathFor(id: String): String? = assetsById[id]
}
