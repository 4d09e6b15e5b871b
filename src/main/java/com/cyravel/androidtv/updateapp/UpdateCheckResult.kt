/*
 * Models the three outcomes of an update check: no newer build, a newer build with its details and
 * download URL, or a failure message.
 */
package com.cyravel.androidtv.updateapp

// Sealed result types for update check
sealed class UpdateCheckResult {
    object NoUpdate : UpdateCheckResult()
    data class UpdateAvailable(
        val versionCode: Int,
        val versionName: String,
        val notes: String,
        val apkUrl: String,
        val isCompulsory: Boolean? = false
    ) : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
