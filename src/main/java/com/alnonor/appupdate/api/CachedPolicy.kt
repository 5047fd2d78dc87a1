/*
 * Pairs a stored update policy with the source evidence kept alongside it.
 */
package com.alnonor.appupdate.api

data class CachedPolicy(val policy: UpdatePolicy, val evidence: SourceEvidence)
