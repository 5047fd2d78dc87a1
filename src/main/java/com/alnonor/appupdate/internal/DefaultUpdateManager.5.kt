package com.alnonor.appupdate.internal

import com.alnonor.appupdate.api.CachedPolicy
import com.alnonor.appupdate.api.CheckTrigger
import com.alnonor.appupdate.api.DownloadController
import com.alnonor.appupdate.api.DownloadRef
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.FetchResult
import com.alnonor.appupdate.api.InstalledApp
import com.alnonor.appupdate.api.StoredUpdateState
import com.alnonor.appupdate.api.UpdateClock
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateManager
import com.alnonor.appupdate.api.UpdateRepository
import com.alnonor.appupdate.api.UpdateState
import com.alnonor.appupdate.api.WorkflowState
import com.alnonor.appupdate.policy.ValidationResult
import com.alnonor.appupdate.storage.UpdateStorageException
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Publishes update state through a StateFlow; the state changes shown here are made while holding
 * the transaction mutex.
 */
internal class DefaultUpdateManager(
  private val repository: UpdateRepository,
  private val clock: UpdateClock,
  private val downloader: DownloadController,
) : UpdateManager {
  private val transaction = Mutex()
  private val mutableState = MutableStateFlow<UpdateState>(
    UpdateState(workflowState = WorkflowState.Idle)
  )
  override val state: StateFlow<UpdateState> = mutableState.asStateFlow()
  private var stored: StoredUpdateState = StoredUpdateState()

  // Fetches the update policy, applies it under the transaction lock and
  // cancels the download of a target that the new policy replaced.
  private suspend fun fetchAndApply(
    installed: InstalledApp,
    trigger: CheckTrigger,
  ) {
    transaction.withLock {
      // Only Idle moves to Checking, so a check started mid-workflow keeps the current state.
      if (state.value.workflowState == WorkflowState.Idle)
        mutableState.value = state.value.copy(workflowState = WorkflowState.Checking)
    }
    // The fetch runs outside the lock, so other transactions are not held up while it is in
    // flight.
    val fetched = try {
      repository.fetch(request(installed))
    } catch (error: IOException) {
      FetchResult.Failure(UpdateError(ErrorCode.SERVICE_UNAVAILABLE))
    } catch (error: IllegalArgumentException) {
      FetchResult.Failure(UpdateError(ErrorCode.INVALID_DATA))
    }
    // The installed app is read again after the fetch and used for publishing instead of the
    // argument.
    val live = currentApp()
    val obsolete = transaction.withLock {
      when (fetched) {
        is FetchResult.Failure -> {
          publishPolicy(live, trigger, fetched.error)
          null
        }
        is FetchResult.Success -> applyResponse(live, fetched, trigger)
      }
    }
    // Cancelling runs outside the lock; a failure is reported but never replaces an error already
    // shown.
    obsolete?.let { reference ->
      val cleanupError = try {
        downloader.cancel(reference)
        null
      } catch (_: IOException) {
        UpdateError(ErrorCode.CLEANUP_IO, "Retired update task cleanup failed")
      }
      if (cleanupError != null) {
        transaction.withLock {
          mutableState.value = state.value.copy(
            error = state.value.error ?: cleanupError,
          )
        }
      }
    }
  }

  private suspend fun applyResponse(
    installed: InstalledApp,
    response: FetchResult.Success,
    trigger: CheckTrigger,
  ): DownloadRef? {
    val validation = validate(installed, response)
    if (validation is ValidationResult.Rejected) {
      publishPolicy(installed, trigger, validation.error)
      return null
    }
    val candidate = (validation as ValidationResult.Accepted).target
    // Compared against the published target, so a missing target counts as a change.
    val changedTarget = state.value.target?.artifactKey != candidate.artifactKey
    val obsolete = stored.download.takeIf { changedTarget }
    val checkedAt = clock.now()
    // A changed target drops download progress and bumps generation, e.g. 3 to 4.
    val next = stored.copy(
      policy = CachedPolicy(
        target = candidate.policy,
        evidence = response.evidence.copy(checkedAt = checkedAt),
      ),
      pendingDownload = if (changedTarget) null else stored.pendingDownload,
      download = if (changedTarget) null else stored.download,
      verified = if (changedTarget) null else stored.verified,
      generation = if (changedTarget) stored.generation + 1 else stored.generation,
    )
    // If saving fails, null is returned and the old download is not cancelled.
    try {
      persist(next)
    } catch (error: UpdateStorageException) {
      publishPolicy(installed, trigger, error.error)
      return null
    } catch (_: IOException) {
      publishPolicy(installed, trigger, UpdateError(ErrorCode.STORE_IO))
      return null
    }
    // publishPolicy can itself fail on storage; the error is then published and no download is
    // cancelled.
    try {
      publishPolicy(installed, trigger, null)
    } catch (error: UpdateStorageException) {
      publishPolicy(installed, trigger, error.error)
      return null
    } catch (_: IOException) {
      publishPolicy(installed, trigger, UpdateError(ErrorCode.STORE_IO))
      return null
    }
    return obsolete
  }

}
