/*
 * Turns a cached update policy, the installed version code and boot-relative clock readings into a
 * PolicyDecision. The decision says which update state applies, whether core features stay open,
 * whether to refetch and whether to prompt. evaluate first checks the cache with timeEvidenceValid
 * and ageMillis. A cache that fails either check, or that is 72 hours old or more, yields Unknown
 * with a fetch and no prompt. Ages come from the elapsed clock of one boot, so readings from
 * another boot count as unusable rather than old.
 */
package com.alnonor.appupdate.policy

import com.alnonor.appupdate.api.CachedPolicy
import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.appupdate.api.ClockEvidence
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.PolicyState

internal object VersionPolicy {
    private const val HOUR = 60 * 60 * 1000L

    fun evaluate(
        installed: InstalledApp,
        cached: CachedPolicy?,
        reminders: Map<Long, ClockEvidence>,
        now: ClockEvidence,
        trigger: CheckTrigger,
    ): PolicyDecision {
        // A cache counts only if its evidence is marked trusted and its issuedAt is no later than
        // the time it was received.
        val validCache = cached?.takeIf {
            it.evidence.trusted && timeEvidenceValid(it)
        }
        val ageMillis = validCache?.let { ageMillis(it.evidence.receivedAt, now) }
        // Unknown still allows core business, so a missing, untimed or stale cache asks for a
        // fetch but does not block the app.
        if (validCache == null || ageMillis == null || ageMillis >= 72 * HOUR) {
            return PolicyDecision(
                policyState = PolicyState.Unknown,
                allowCoreBusiness = true,
                shouldFetch = true,
                automaticPrompt = false
            )
        }

        val policy = validCache.policy
        // The order of checks matters: reaching latest wins over the minimum. For example, with
        // latest 7 and min 6, installed 5 gives Required, 6 gives Optional and 7 gives NoUpdate.
        val state = when {
            installed.versionCode >= policy.latestVersion.versionCode -> PolicyState.NoUpdate
            installed.versionCode < policy.minSupportedVersionCode -> PolicyState.Required
            else -> PolicyState.Optional
        }
        val remindAge = reminders[policy.latestVersion.versionCode]?.let { ageMillis(it, now) }
        // Optional prompts on a manual check, when no reminder is recorded for this latest version
        // code or it is from another boot, or when the last reminder is at least 24 hours old.
        val shouldNotify = state == PolicyState.Required ||
            (state == PolicyState.Optional &&
                (trigger == CheckTrigger.Manual || remindAge == null || remindAge >= 24 * HOUR))

        return PolicyDecision(
            policyState = state,
            allowCoreBusiness = state != PolicyState.Required,
            shouldFetch = trigger == CheckTrigger.Manual || ageMillis >= 6 * HOUR,
            automaticPrompt = shouldNotify
        )
    }

    /** Elapsed time between two readings of the same boot, or null when they cannot be compared. */
    internal fun ageMillis(recorded: ClockEvidence, now: ClockEvidence): Long? {
        // A current wall time earlier than the recorded one means the wall clock went back, so
        // that pair is rejected as well.
        if (recorded.bootId == null || recorded.bootId != now.bootId ||
            recorded.elapsedMillis < 0 || now.elapsedMillis < recorded.elapsedMillis ||
            recorded.wallMillis > now.wallMillis
        ) {
            return null
        }
        return now.elapsedMillis - recorded.elapsedMillis
    }

    private fun timeEvidenceValid(cached: CachedPolicy): Boolean {
        val issuedAt = PolicyValidator.parseIssuedAt(cached.policy.issuedAt) ?: return false
        // serverMillis, when present, is used in place of the device wall time at receipt.
        return issuedAt <= (cached.evidence.serverMillis ?: cached.evidence.receivedAt.wallMillis)
    }
}
