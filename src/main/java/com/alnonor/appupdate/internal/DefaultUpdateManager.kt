package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.ArtifactVerifier
import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.appupdate.api.DownloadController
import com.alnonor.appupdate.api.InstallController
import com.alnonor.appupdate.api.InstallRequest
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.InstalledAppReader
import com.alnonor.appupdate.api.PolicyState
import com.alnonor.appupdate.api.StoredUpdateState
import com.alnonor.appupdate.api.UpdateClock
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateRepository
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.UpdateStateStore
import com.alnonor.appupdate.policy.VersionPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// The update manager holds the shared state, the construction of that state and the two entry
// points, check and reconcile. The members below are declared elsewhere in this class and are
// used here:
//   private suspend fun restoreLocalPolicy()
//   private suspend fun recover(installed: InstalledApp)
//   private suspend fun fetchAndApply(installed: InstalledApp, trigger: CheckTrigger)
//   private fun publishPolicy(app: InstalledApp, trigger: CheckTrigger, e: UpdateError? = null, z: Boolean = false)
//   private suspend fun currentApp(): InstalledApp
//   private class Operation
internal class DefaultUpdateManager(
    private val repository: UpdateRepository,
    private val store: UpdateStateStore,
    private val clock: UpdateClock,
    private val installedAppReader: InstalledAppReader,
    private val downloader: DownloadController,
    private val verifier: ArtifactVerifier,
    private val installer: InstallController,
    private val scope: CoroutineScope,
    allowedHosts: Set<String> = emptySet(),
    private val channel: String = "standalone",
) : UpdateManager {
    private val hosts = allowedHosts.toSet()
    private val mutableState = MutableStateFlow(UpdateState())
    override val state: StateFlow<UpdateState> = mutableState.asStateFlow()
    private val mutableInstall = MutableStateFlow<InstallRequest?>(null)
    override val installRequest: StateFlow<InstallRequest?> = mutableInstall.asStateFlow()
    private val flightMutex = Mutex()
    private val transaction = Mutex()
    private val actionMutex = Mutex()
    private val recoveryMutex = Mutex()
    private var inFlight: Deferred<Unit>? = null
    private var pendingInstallOperation: Operation? = null
    private var installId: Long = 0

    private var stored = StoredUpdateState()
    /**
     * Lazy, so the restore runs once, when the first check or reconcile awaits it, and before
     * either reads stored.
     */
    private val initialization: Deferred<Unit> =
        scope.async(start = CoroutineStart.LAZY) { restoreLocalPolicy() }

    override suspend fun check(trigger: CheckTrigger) {
        initialization.await()
        val installed = currentApp()
        // Joins a fetch that is still running, or starts a new one when the policy asks for it.
        val runningFlight = flightMutex.withLock {
            // A completed flight is never joined; its Deferred stays here until a later check
            // replaces it.
            inFlight?.takeIf { !it.isCompleted } ?: run {
                // Lock order is flightMutex then transaction; stored is read under transaction,
                // the lock also held around the state update below.
                val shouldFetch = transaction.withLock {
                    publishPolicy(installed, trigger)
                    VersionPolicy.evaluate(
                        installed,
                        stored.cached,
                        stored.reminders,
                        clock.now(),
                        trigger,
                    ).shouldFetch
                }
                // Leaves check without fetching, so a manual check then sets no restart flag.
                if (!shouldFetch) return
                scope.async(start = CoroutineStart.LAZY) { fetchAndApply(installed, trigger) }
                    .also {
                        // Stored before start, both under flightMutex, so a concurrent check
                        // always joins this flight instead of starting another.
                        inFlight = it
                        it.start()
                    }
            }
        }
        // Awaited outside flightMutex so other callers can join meanwhile; a failure in
        // fetchAndApply reaches every awaiting caller.
        runningFlight.await()
        if (trigger == CheckTrigger.Manual) {
            transaction.withLock {
                // Checked after the fetch has applied its result, so the flag reflects the freshly
                // fetched policy.
                if (state.value.policyState == PolicyState.Optional) {
                    mutableState.value = state.value.copy(requiresRestart = true)
                }
            }
        }
    }

    override suspend fun reconcile() {
        initialization.await()
        recover(currentApp())
    }

}
