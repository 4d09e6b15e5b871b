/*
 * Downloads an update APK and reports progress, in one of two ways: through the system
 * DownloadManager or by streaming it with OkHttp into the app cache. Both report progress as whole
 * percentages, using -1 or 0 when the size is unknown, and finish by passing onComplete a content
 * Uri or null. On failure, onError runs before the null completion. The DownloadManager path saves
 * its download id in private preferences when it enqueues and removes it once the final status has
 * been read. A polling coroutine checks the download's row once per second until it reaches a
 * final status. isoNow gives the current UTC time as a string.
 */
package com.cyravel.androidtv.utils

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.net.toUri
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Preferences file and key that hold the pending DownloadManager id between enqueue and the final
 * status check.
 */
private const val PREFS = "update_prefs"
private const val KEY_DOWNLOAD_ID = "download_id"
/**
 * One fixed name serves as the DownloadManager destination, the fallback Uri lookup and the file
 * deleted before a restart, so these three must stay in step.
 */
private const val DOWNLOAD_FILE_NAME = "update.apk"

/**
 * Returns the id at once, or -1 if enqueueing throws; results arrive later through the callbacks.
 * onProgress runs on the scope's dispatcher, which is IO by default. onComplete and the inner
 * onError calls are switched to Main.
 */
fun startDownloadAndTrack2(
    context: Context,
    apkUrl: String,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    onProgress: (Int) -> Unit,
    onComplete: (Uri?) -> Unit,
    onError: (String) -> Unit = {}
): Long {
    // This try covers only building and enqueueing the request, because the launched coroutine
    // catches its own errors.
    return try {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = apkUrl.toUri()

        val req = DownloadManager.Request(uri)
            .setTitle("App update")
            .setDescription("Downloading update…")
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            // save in app-specific external downloads dir (no storage permission needed)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, DOWNLOAD_FILE_NAME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // Every later query filters by this id, so a restarted download is tracked separately
        // under its new id.
        val downloadId = dm.enqueue(req)

        // persist the download id
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit { putLong(KEY_DOWNLOAD_ID, downloadId) }

        // Launch a coroutine to monitor progress and completion
        scope.launch {
            // The loop ends on a final status, on a missing row once something has been reported,
            // or when the scope is cancelled.
            var running = true
            var determinateSeen = false     // set once a real percentage has been reported
            var indeterminateSent = false  // ensure we emit -1 only once per download

            try {
                while (running && isActive) {
                    // new query every iteration — closed at end of the block
                    dm.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                        if (cursor != null && cursor.moveToFirst()) {
                            // getColumnIndexOrThrow throws if a column is absent; the catch at the
                            // end of the coroutine handles that.
                            val statusIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                            val downloadedIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            val totalIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                            val status = cursor.getInt(statusIdx)
                            val downloaded = cursor.getLong(downloadedIdx)
                            val total = cursor.getLong(totalIdx)

                            val isDeterminate = total > 0L
                            // Long arithmetic avoids overflow, and coerceIn clamps a count above
                            // the total. For example, 3,500,000 of 7,000,000 bytes gives
                            // 350,000,000 / 7,000,000 = 50.
                            val percent = if (isDeterminate) {
                                (downloaded * 100 / total).toInt().coerceIn(0, 100)
                            } else {
                                -1 // signal indeterminate
                            }

                            // Once a real percentage has been sent, later unknown-size polls stay
                            // silent, so the UI never falls back to -1.
                            if (percent >= 0) {
                                determinateSeen = true
                                onProgress(percent)
                            } else if (!determinateSeen && !indeterminateSent) {
                                // indeterminate: send -1 only once per download
                                onProgress(-1)
                                indeterminateSent = true
                            }

                            // Only SUCCESSFUL and FAILED stop polling; the one-second delay still
                            // runs once more before the final query.
                            when (status) {
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    running = false
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    running = false
                                }
                                else -> {
                                    // paused / pending / running -> continue polling
                                }
                            }
                        } else if (!determinateSeen && !indeterminateSent) {
                            // no information yet: report indeterminate progress once and keep polling
                            onProgress(-1)
                            // A missing row on the first poll counts as not known yet, but a
                            // missing row on a later poll ends the loop.
                            indeterminateSent = true
                        } else {
                            // still no row: the download was removed or cancelled
                            running = false
                        }
                    } // cursor closed here

                    // brief delay to avoid busy loop
                    delay(1000L)
                } // end while

                // monitoring finished: inspect the final status
                dm.query(DownloadManager.Query().setFilterById(downloadId)).use { statusCursor ->
                    var uri: Uri? = null
                    // A second query reads COLUMN_REASON together with the status. If the row has
                    // vanished, the else branch reports that the information is unavailable.
                    if (statusCursor != null && statusCursor.moveToFirst()) {
                        val statusIndex = statusCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                        val reasonIndex = statusCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                        val status = statusCursor.getInt(statusIndex)
                        val reason = statusCursor.getInt(reasonIndex)

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // prefer DownloadManager-provided content URI
                            uri = try {
                                // Any throw here becomes null, so the FileProvider fallback below
                                // is tried instead.
                                dm.getUriForDownloadedFile(downloadId)
                            } catch (t: Throwable) {
                                null
                            }

                            // If DM didn't return a uri, fall back to the FileProvider check
                            if (uri == null) {
                                // Rebuilds the same path that setDestinationInExternalFilesDir was
                                // given. getUriForFile throws unless a provider with this
                                // authority covers that directory, and the outer catch then
                                // reports a polling error.
                                val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                val file = File(downloadsDir, DOWNLOAD_FILE_NAME)
                                uri = if (file.exists()) {
                                    FileProvider.getUriForFile(
                                        context,
                                        "${context.packageName}.fileprovider",
                                        file
                                    )
                                } else {
                                    null
                                }
                            }

                            // Clean saved id
                            prefs.edit { remove(KEY_DOWNLOAD_ID) }

                            // Deliver on main thread
                            withContext(Dispatchers.Main) {
                                // Reached only on success; uri may still be null if neither lookup
                                // produced one.
                                onComplete(uri)
                            }
                        } else {
                            // Resume handling: try to handle ERROR_CANNOT_RESUME
                            if (reason == DownloadManager.ERROR_CANNOT_RESUME) {
                                // Clear saved id
                                prefs.edit { remove(KEY_DOWNLOAD_ID) }

                                // Clean known destination file
                                val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                // Removes the partial file left by the failed download before a
                                // fresh request is enqueued.
                                val file = File(downloadsDir, DOWNLOAD_FILE_NAME)
                                if (file.exists()) {
                                    file.delete()
                                }

                                // Restart a fresh download automatically
                                // startDownloadAndTrack2 will return new downloadId; it handles its own callbacks.
                                startDownloadAndTrack2(context, apkUrl, scope, onProgress, onComplete, onError)
                                // The restart enqueues a new download and launches a new poller in
                                // the same scope with the same callbacks. This coroutine returns
                                // without calling onComplete, so the caller hears the outcome only
                                // from the restarted download.
                                return@launch
                            }

                            // Otherwise propagate failure to UI
                            prefs.edit { remove(KEY_DOWNLOAD_ID) }
                            withContext(Dispatchers.Main) {
                                // The order is always onError, then onComplete(null). reason is
                                // DownloadManager's numeric COLUMN_REASON value.
                                onError("Download failed (reason=$reason)")
                                onComplete(null)
                            }
                        }
                    } else {
                        // The row disappeared between the loop and this query, for example because
                        // the download was removed.
                        prefs.edit { remove(KEY_DOWNLOAD_ID) }
                        withContext(Dispatchers.Main) {
                            onError("Download information unavailable")
                            onComplete(null)
                        }
                    }
                }
            } catch (t: Throwable) {
                // Any throw from querying, column lookup or URI creation lands here. This path
                // leaves the saved id in preferences.
                t.printStackTrace()
                withContext(Dispatchers.Main) {
                    onError("Download polling error: ${t.message}")
                    onComplete(null)
                }
            }
        }

        // return the download id
        downloadId

    } catch (e: Exception) {
        // For example, DownloadManager.Request rejects URIs that are not http or https. This
        // onError runs on the caller's thread, not on Main.
        e.printStackTrace()
        onError("Failed to start download: ${e.message}")
        -1L
    }
}

/**
 * Downloads file from apkUrl to the app's cache dir and delivers a content:// Uri
 * via FileProvider on success. All callbacks are invoked on the Main thread.
 *
 * Note: This implementation downloads the full file to storage before exposing a Uri.
 */
suspend fun startDownloadAndTrack(
    context: Context,
    apkUrl: String,
    scope: CoroutineScope,
    suggestedName: String = "downloaded_${System.currentTimeMillis()}.apk",
    fileProviderAuthority: String = "${context.packageName}.fileprovider",
    onProgress: (Int) -> Unit,
    onComplete: (Uri?) -> Unit,
    onError: (String) -> Unit
) {
    // Heavy / blocking work off the main thread
    withContext(Dispatchers.IO) {
        // A new client is built on every call. FirebasePerfOkHttpClient.execute wraps the blocking
        // call for Firebase Performance monitoring, which is why the work runs on IO.
        val client = OkHttpClient.Builder()
            .build()

        // Declared outside the try so the catch can delete a partly written file.
        var outFile: File? = null
        try {
            val requestBuilder = Request.Builder()
                .url(apkUrl)

            // Execute request
            FirebasePerfOkHttpClient.execute(client.newCall(requestBuilder.build())).use { response ->
                if (!response.isSuccessful) {
                    // Covers any non-2xx code. return@withContext ends the whole download, and use
                    // closes the response.
                    val msg = "HTTP ${response.code}"
                    withContext(Dispatchers.Main) {
                        onError(msg)
                        onComplete(null)
                    }
                    return@withContext
                }

                val body = response.body
                if (body == null) {
                    withContext(Dispatchers.Main) {
                        onError("Empty response body")
                        onComplete(null)
                    }
                    return@withContext
                }

                // When the size is unknown, progress below is sent as a single 0 instead of real
                // percentages.
                val totalBytes = body.contentLength() // -1 if unknown

                // Prepare destination in app cache dir
                val cacheDir = context.cacheDir
                // By default each call writes to a new timestamped name. A caller-supplied name
                // replaces any earlier file of that name.
                val destFile = File(cacheDir, suggestedName)
                // ensure parent exists (should)
                destFile.parentFile?.mkdirs()
                // chunks are appended below, so start from an empty file
                destFile.delete()
                // Set only after the old file is gone, so cleanup never deletes a file this call
                // did not start.
                outFile = destFile

                // Data moves through the file in 8 KiB chunks.
                val buffer = ByteArray(8 * 1024)
                val inputStream = body.byteStream()
                var bytesReadTotal = 0L
                var read: Int
                var lastPercent = -1

                // Reads before checking the scope. If the scope is cancelled, the last chunk read
                // is dropped and the file is removed below. Note that this checks the scope passed
                // in, not the IO coroutine's own job.
                while (inputStream.read(buffer).also { read = it } != -1 && scope.isActive) {
                    // write chunk to output
                    FileOutputStream(destFile, true).use { out ->
                        out.write(buffer, 0, read)
                        out.flush()
                    }

                    bytesReadTotal += read

                    // report progress
                    if (totalBytes > 0) {
                        // onProgress goes to Main only when the value changes, so there are at
                        // most 101 updates. For example, 4,096,000 of 8,192,000 bytes gives 50.
                        val percent = (bytesReadTotal * 100 / totalBytes).toInt().coerceIn(0, 100)
                        if (percent != lastPercent) {
                            lastPercent = percent
                            withContext(Dispatchers.Main) { onProgress(percent) }
                        }
                    } else {
                        // unknown total — emit 0 once
                        if (lastPercent != 0) {
                            // lastPercent is 0 from then on, so this fires only once; the final
                            // 100 is still sent after the loop.
                            lastPercent = 0
                            withContext(Dispatchers.Main) { onProgress(0) }
                        }
                    }
                }

                // ensure stream closed
                inputStream.close()

                // An active scope after the loop means the stream reached end of file, so the
                // download counts as complete.
                if (scope.isActive) {
                    // make final progress 100%
                    withContext(Dispatchers.Main) { onProgress(100) }

                    // generate FileProvider Uri
                    val uri = FileProvider.getUriForFile(context, fileProviderAuthority, destFile)
                    // getUriForFile needs a provider whose paths include cacheDir. If it throws,
                    // the catch deletes the file and reports the message.
                    withContext(Dispatchers.Main) { onComplete(uri) }
                } else {
                    // coroutine cancelled
                    outFile?.delete()
                    // Cancellation is reported the same way as a failure: onError, then
                    // onComplete(null).
                    withContext(Dispatchers.Main) {
                        onError("Download cancelled")
                        onComplete(null)
                    }
                }
            } // response auto-closed here
        } catch (e: Throwable) {
            // A failure while deleting is ignored so that the callbacks below still run.
            try { outFile?.delete() } catch (_: Exception) {}
            withContext(Dispatchers.Main) {
                // Throwables without a message are reported as "Unknown error".
                onError(e.message ?: "Unknown error")
                onComplete(null)
            }
        }
    }
}

/**
 * A new SimpleDateFormat is made on each call because the class is not thread-safe. The result has
 * millisecond precision and ends in a literal Z.
 */
fun isoNow(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    // Without the UTC zone, the device's local time would be formatted while the string still
    // claimed Z.
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(Date())
}
