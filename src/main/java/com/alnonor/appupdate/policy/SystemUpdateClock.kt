/*
 * Reports the current time as evidence: wall-clock millis, elapsed realtime since boot, and the
 * boot count as text when it can be read, otherwise null.
 */
package com.alnonor.appupdate.policy

import android.content.ContentResolver
import android.content.Context
import android.os.SystemClock
import android.provider.Settings

import com.alnonor.appupdate.api.ClockEvidence
import com.alnonor.appupdate.api.UpdateClock

internal class SystemUpdateClock(context: Context) : UpdateClock {
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    override fun now(): ClockEvidence {
        // A missing setting or a denied read gives null rather than failing the call.
        val boot = try {
            Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT).toString()
        } catch (_: Settings.SettingNotFoundException) {
            null
        } catch (_: SecurityException) {
            null
        }
        return ClockEvidence(
            wallMillis = System.currentTimeMillis(),
            elapsedMillis = SystemClock.elapsedRealtime(),
            bootId = boot,
        )
    }
}
