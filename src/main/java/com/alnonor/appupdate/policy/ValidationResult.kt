/*
 * Result of policy validation: an accepted trusted target, or a rejection carrying its error.
 */
package com.alnonor.appupdate.policy

import com.alnonor.appupdate.api.TrustedTarget
import com.alnonor.appupdate.api.UpdateError

internal sealed interface ValidationResult {
    data class Accepted(val target: TrustedTarget) : ValidationResult
    data class Rejected(val error: UpdateError) : ValidationResult
}
