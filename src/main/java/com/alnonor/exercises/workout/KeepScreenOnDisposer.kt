/*
 * Compose effect result that clears the view's keep-screen-on flag when the effect is disposed.
 */
package com.alnonor.exercises.workout

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// 离开组合时取消屏幕常亮。
class KeepScreenOnDisposer(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
