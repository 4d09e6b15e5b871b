package com.cyravel.androidtv.ui.screens

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.cyravel.androidtv.updateapp.DownloadState
import com.cyravel.androidtv.updateapp.Downloader
import com.cyravel.androidtv.utils.startDownloadAndTrack
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Downloads the APK through Downloader, reporting its progress, and returns the FileProvider Uri.
 * Throws with the downloader's message when the download fails or is cancelled.
 */
suspend fun downloadApkFileWithTimingLogs(
    context: Context,
    apkUrl: String,
    filename: String,
    onProgress: (Int) -> Unit
): Uri {
    val downloader = Downloader(context)
    val start = SystemClock.elapsedRealtime()
    coroutineScope {
        val progress = launch {
            downloader.stateFlow.collect { if (it is DownloadState.Progress) onProgress(it.percent) }
        }
        downloader.startDownload(this, apkUrl, filename)
        progress.cancel()
    }
    val state = downloader.stateFlow.value
    Log.d("UpdateDownload", "Download of $apkUrl ended as $state after ${SystemClock.elapsedRealtime() - start} ms")
    return when (state) {
        is DownloadState.Completed -> Uri.parse(state.uriString)
        is DownloadState.Failed -> throw IOException(state.errorMessage)
        else -> throw IOException("Download cancelled")
    }
}

/**
 * Downloads the APK through startDownloadAndTrack; true when a Uri was handed to onDone.
 */
suspend fun downloadAndPrepareInstall(
    context: Context,
    apkUrl: String,
    onProgress: (Int) -> Unit,
    onDone: (Uri?) -> Unit,
    onError: (String) -> Unit
): Boolean {
    var ok = false
    coroutineScope {
        startDownloadAndTrack(
            context, apkUrl, this,
            onProgress = onProgress,
            onComplete = { uri -> ok = uri != null; onDone(uri) },
            onError = onError
        )
    }
    return ok
}
