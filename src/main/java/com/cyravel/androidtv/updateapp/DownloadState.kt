/*
 * The stages one download run can be in, as published through Downloader's state flow.
 */
package com.cyravel.androidtv.updateapp

sealed class DownloadState {
    object Init : DownloadState()
    data class Progress(val percent: Int) : DownloadState()
    data class Completed(val uriString: String) : DownloadState()
    data class Failed(val errorMessage: String) : DownloadState()
    object Cancelled : DownloadState()
}
