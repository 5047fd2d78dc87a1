/*
 * Replays a single 0-to-1 progress animation lasting 1500 ms. Snapping to 0 first makes every call
 * restart from the beginning, even if a previous run is mid-way.
 */
package com.alnonor.exercises.workout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// 首页运动人物图：从起点重新播放一次 1500ms 的动画
suspend fun runnerIllustrationAnimation(progress: Animatable<Float, AnimationVector1D>) {
    progress.snapTo(0f)
    progress.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 1500,
        )
    )
}
