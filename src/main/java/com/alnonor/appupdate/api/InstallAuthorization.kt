/*
 * Whether install authorization is granted, still required, or unavailable.
 */
package com.alnonor.appupdate.api

enum class InstallAuthorization {
    Granted,
    Required,
    Unavailable
}
