/*
 * Tells whether an update check was started automatically or manually.
 */
package com.alnonor.appupdate.api

enum class CheckTrigger {
    Automatic,
    Manual
}
