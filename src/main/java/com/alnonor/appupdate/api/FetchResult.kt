/*
 * Outcome of fetching an update policy: the policy with its source evidence, or an error.
 */
package com.alnonor.appupdate.api

sealed interface FetchResult {
    data class Success(val policy: UpdatePolicy, val evidence: SourceEvidence) : FetchResult
    data class Failure(val error: UpdateError) : FetchResult
}
