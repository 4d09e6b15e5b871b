/*
 * Downloads a URL into the app's cache directory over OkHttp and publishes each stage as a
 * DownloadState in stateFlow. A run resets the flow to Init, emits Progress values while
 * streaming, and then sets exactly one final state: Completed with a FileProvider content Uri,
 * Failed, or Cancelled. Cancellation is checked by polling the caller's scope between chunks, and
 * a partial file is deleted on cancel or error. Every call writes to the same flow, so two runs at
 * once would mix their states.
 */
package com.cyravel.androidtv.updateapp

import android.content.Context
import androidx.core.content.FileProvider
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream

class Downloader(
    private val context: Context,
    private val fileProviderAuthority: String = context.packageName + ".fileprovider"
) {

    private val client: OkHttpClient = OkHttpClient.Builder().build()
    /**
     * A StateFlow keeps only the latest value, so a slow collector may skip some Progress steps
     * but will still see the final state.
     */
    val stateFlow = MutableStateFlow<DownloadState>(DownloadState.Init)

    /**
     * Start the download of [url] into app cache dir with [suggestedName].
     * Emits progress via [stateFlow]. When completed, stateFlow will have Completed(contentUriString).
     * @param scope a CoroutineScope whose active state is checked to cancel the download
     */
    suspend fun startDownload(scope: CoroutineScope, url: String, suggestedName: String) {
        // Reset state
        stateFlow.value = DownloadState.Init

        // perform download on IO dispatcher
        withContext(Dispatchers.IO) {
            // This is declared outside the try so the catch block can delete a partial file; it
            // stays null if the failure happens before a file is chosen.
            var targetFile: File? = null
            try {
                val request = Request.Builder().url(url).build()
                // The call runs synchronously through the Firebase Performance wrapper, and use
                // closes the response on every exit, including the early returns.
                FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
                    if (!response.isSuccessful) {
                        stateFlow.value = DownloadState.Failed("HTTP ${response.code}")
                        // No file has been created yet at this point, so leaving early needs no
                        // cleanup.
                        return@withContext
                    }

                    val body: ResponseBody = response.body ?: run {
                        stateFlow.value = DownloadState.Failed("Empty response body")
                        return@withContext
                    }

                    // This is -1 when the server sends no length, which selects the unknown-length
                    // branch below.
                    val contentLength = body.contentLength()
                    // An existing file with the same name in the cache is overwritten by the
                    // output stream.
                    val cacheFile = File(context.cacheDir, suggestedName)
                    // ensure parent exists (unlikely but safe)
                    cacheFile.parentFile?.mkdirs()
                    targetFile = cacheFile

                    // stream and update progress
                    val buf = ByteArray(8 * 1024)
                    val inputStream = body.byteStream()
                    var bytesRead: Int
                    var downloaded: Long = 0L
                    var lastPercent = -1

                    inputStream.use { input ->
                        FileOutputStream(cacheFile).use { outs ->
                            bytesRead = input.read(buf)
                            // This checks the scope passed in, not the current coroutine, and only
                            // between reads, so a blocking read runs to completion before
                            // cancellation takes effect.
                            while (scope.isActive && bytesRead != -1) {
                                outs.write(buf, 0, bytesRead)
                                downloaded += bytesRead

                                if (contentLength > 0) {
                                    // Multiplying before dividing keeps integer precision; for
                                    // example, 1,500,000 of 3,000,000 bytes gives 150,000,000 /
                                    // 3,000,000 = 50. Using Long avoids overflow, and coerceIn
                                    // caps bodies longer than their declared length at 100.
                                    val percent = ((downloaded * 100) / contentLength).toInt().coerceIn(0, 100)
                                    // Emitting only when the value changes limits a download to at
                                    // most 101 Progress states.
                                    if (percent != lastPercent) {
                                        lastPercent = percent
                                        stateFlow.value = DownloadState.Progress(percent)
                                    }
                                } else {
                                    // unknown length -> emit 0% once
                                    if (lastPercent != 0) {
                                        // With no known length, progress stays at 0 until the
                                        // final 100.
                                        lastPercent = 0
                                        stateFlow.value = DownloadState.Progress(lastPercent)
                                    }
                                }

                                bytesRead = input.read(buf)
                            }
                            outs.flush()
                        }
                    }

                    // If cancelled
                    if (!scope.isActive) {
                        // This is checked after both streams have closed, so the file is complete
                        // on disk before it is deleted.
                        stateFlow.value = DownloadState.Cancelled
                        // remove partial file
                        cacheFile.delete()
                        return@withContext
                    }

                    // Completed successfully
                    // ensure 100% emitted
                    stateFlow.value = DownloadState.Progress(100)

                    // produce a content:// Uri for the file using FileProvider
                    val uri = FileProvider.getUriForFile(context, fileProviderAuthority, cacheFile)
                    // getUriForFile throws if the cache directory is not covered by this
                    // authority's provider paths; the catch below then reports Failed.
                    stateFlow.value = DownloadState.Completed(uri.toString())
                }
            } catch (t: Throwable) {
                // cleanup partial file
                try { targetFile?.delete() } catch (_: Exception) {}
                // Network, file and Uri errors alike end here; a Throwable with no message is
                // reported as "Unknown error".
                stateFlow.value = DownloadState.Failed(t.message ?: "Unknown error")
            }
        }
    }
}
