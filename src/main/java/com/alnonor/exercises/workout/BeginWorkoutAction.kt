/*
 * Starts the foreground notification service that runs the workout controls. The pending start
 * flag is cleared on every path, including when the update gate refuses the action. If
 * notification permission is missing, the service is still started and a long toast tells the user
 * that notifications must be allowed for the pull-down controls.
 */
package com.alnonor.exercises.workout

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.alnonor.exercises.WorkoutNotificationService
import com.alnonor.exercises.update.UpdateRuntime

// 首页「开始锻炼」：启动通知栏训练控制；未授予通知权限时提示用户。
suspend fun beginWorkoutAction(
    context: Context,
    notificationPermissionGranted: Boolean,
    workoutStartRequestPending: MutableState<Boolean>,
) {
    // 更新流程不允许核心操作时不开始训练。
    if (!UpdateRuntime.allowCoreAction()) {
        workoutStartRequestPending.value = false
        return
    }
    workoutStartRequestPending.value = false
    // 启动前台服务以显示通知栏训练控制
    val intent = Intent(
        context,
        WorkoutNotificationService::class.java,
    ).setAction(WorkoutNotificationService.ACTION_START)
    // From API 26 (O) on, this service is started as a foreground service; older versions use a
    // plain startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(context, intent)
    } else {
        context.startService(intent)
    }
    if (!notificationPermissionGranted) {
        Toast.makeText(
            context,
            "允许通知后才能使用下拉训练控制",
            Toast.LENGTH_LONG,
        ).show()
    }
}
