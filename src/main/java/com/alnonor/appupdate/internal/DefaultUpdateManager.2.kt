package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.FetchResult
import com.alnonor.appupdate.api.StoredUpdateState
import com.alnonor.appupdate.api.UpdateAction
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.UpdateStateStore
import com.alnonor.appupdate.policy.ValidationResult
import com.alnonor.appupdate.storage.UpdateStorageException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultUpdateManager(
    private val config: UpdateConfig,
    private val store: UpdateStateStore,
    private val packageInspector: PackageInspector,
    private val artifactStore: ArtifactStore,
    private val installer: UpdateInstaller,
    private val sourceSecurity: SourceSecurity,
    private val verificationMode: VerificationMode,
    private val updatePolicy: UpdatePolicy,
    private val clock: Clock,
    private val scope: CoroutineScope,
) : UpdateManager {
    private val mutableState = MutableStateFlow(UpdateState())
    private val transaction = Mutex()
    private val actionMutex = Mutex()
    private lateinit var stored: StoredUpdateState
    /**
     * Started lazily by the first dispatch. Later dispatches await the same result, so the restore
     * runs at most once.
     */
    private val initialization = scope.async(start = CoroutineStart.LAZY) {
        restoreLocalPolicy()
    }

    override suspend fun dispatch(action: UpdateAction) {
        initialization.await()
        scope.async {
            actionMutex.withLock {
                // Captured before the action runs, so a failure is reported against the generation
                // and artifact the action started from.
                val generation = state.value.generation
                val artifactKey = state.value.target?.artifactKey
                try {
                    executeAction(action)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: UpdateStorageException) {
                    fail(error.error.code, generation, artifactKey)
                } catch (_: IOException) {
                    // An IOException is an install failure only for Install. For every other
                    // action it counts as an interrupted download.
                    fail(
                        if (action == UpdateAction.Install) {
                            ErrorCode.INSTALL_FAILED
                        } else {
                            ErrorCode.DOWNLOAD_INTERRUPTED
                        },
                        generation,
                        artifactKey,
                    )
                } catch (_: SecurityException) {
                    fail(ErrorCode.SOURCE_UNTRUSTED, generation, artifactKey)
                }
            }
        }.await()
    }

    private suspend fun restoreLocalPolicy() {
        // An unreadable store leaves the state degraded with STORE_IO and skips validation and
        // recovery.
        val local = try { store.read() } catch (_: IOException) {
            mutableState.value = UpdateState(
                error = UpdateError(ErrorCode.STORE_IO),
                storageDegraded = true,
            )
            return
        }
        val installed = currentApp()
        transaction.withLock {
            stored = local
            var error = store.readError
            // The cached policy is checked again against the installed app. A rejected cache is
            // dropped and its error replaces the store's read error.
            local.cached?.let { cached ->
                when (val result = validate(installed, FetchResult.Success(cached.policy, cached.evidence))) {
                    is ValidationResult.Accepted -> stored = stored.copy(
                        cached = cached.copy(policy = result.target.policy)
                    )

                    is ValidationResult.Rejected -> {
                        stored = stored.copy(cached = null)
                        error = result.error
                    }
                }
            }
            mutableState.value = state.value.copy(generation = stored.generation)
            mutableState.value = state.value.copy(error = error, storageDegraded = false)
        }
        // Runs after the transaction lock is released.
        recover(installed)
    }

}
