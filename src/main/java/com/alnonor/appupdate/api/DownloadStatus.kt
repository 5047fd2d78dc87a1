/*
 * States a download snapshot can report, ending in Successful or Failed.
 */
package com.alnonor.appupdate.api

enum class DownloadStatus {
    Missing,
    Pending,
    Running,
    Paused,
    Successful,
    Failed
}
