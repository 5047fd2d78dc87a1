/*
 * Single-method reader that supplies the installed app, or null when it has none.
 */
package com.alnonor.appupdate.api

fun interface InstalledAppReader {
    fun read(): InstalledApp?
}
