/*
 * Binds an update policy to the artifact key it refers to.
 */
package com.alnonor.appupdate.api

data class TrustedTarget(val policy: UpdatePolicy, val artifactKey: String)
