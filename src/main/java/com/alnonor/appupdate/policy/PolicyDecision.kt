/*
 * Groups a policy state with flags for core business, fetching and prompting.
 */
package com.alnonor.appupdate.policy

import com.alnonor.appupdate.api.PolicyState

internal data class PolicyDecision(
    val policyState: PolicyState,
    val allowCoreBusiness: Boolean,
    val shouldFetch: Boolean,
    val automaticPrompt: Boolean,
)
