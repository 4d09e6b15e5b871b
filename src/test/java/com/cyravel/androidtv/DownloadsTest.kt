/*
 * Tests the three APK download paths against the host's files/update.apk: Downloader, the
 * coroutine-based startDownloadAndTrack, and startDownloadAndTrack2, which goes through Android's
 * DownloadManager. Each test compares the result with the bundled copy of the APK and checks the
 * FileProvider or DownloadManager Uri handed back.
 */
package com.cyravel.androidtv

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.androidtv.updateapp.DownloadState
import com.cyravel.androidtv.updateapp.Downloader
import com.cyravel.androidtv.utils.startDownloadAndTrack
import com.cyravel.androidtv.utils.startDownloadAndTrack2
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DownloadsTest {
    private val context = ApplicationProvider.getApplicationContext<MyApplication>()
    /**
     * startHost also clears FileProvider's cached roots, so this test's cache dir yields the
     * expected content Uris.
     */
    private val base = startHost()
    private val apk = javaClass.getResourceAsStream("/backend/files/update.apk")!!.readBytes()
    private fun cached(name: String) = File(context.cacheDir, name).readBytes()

    @Test
    fun downloaderCompletesWithAFileProviderUriOrFails() = runBlocking {
        val downloader = Downloader(context)
        // The state is read right after this call, so startDownload is expected to suspend until
        // the download has ended.
        downloader.startDownload(this, base + "files/update.apk", "a.apk")
        val done = downloader.stateFlow.value as DownloadState.Completed
        assertEquals("content://com.cyravel.androidtv.fileprovider/cache/a.apk", done.uriString)
        assertTrue(apk.contentEquals(cached("a.apk")))
        downloader.startDownload(this, base + "files/none.apk", "b.apk")
        // A missing file ends as a Failed state that carries the HTTP status, not as a thrown
        // exception.
        assertEquals(DownloadState.Failed("HTTP 404"), downloader.stateFlow.value)
    }

    @Test
    fun startDownloadAndTrackReportsRisingPercentagesUpTo100() {
        val progress = mutableListOf<Int>()
        var uri: Uri? = null
        // A file left under the same name is replaced, not added to.
        File(context.cacheDir, "c.apk").writeText("old")
        // Launched on Dispatchers.IO rather than blocking the test thread, so pumpUntil can keep
        // the main looper running while waiting for the job.
        val job = CoroutineScope(Dispatchers.IO).launch {
            startDownloadAndTrack(context, base + "files/update.apk", this, "c.apk",
                onProgress = { progress += it }, onComplete = { uri = it }, onError = { error(it) })
        }
        pumpUntil { job.isCompleted }
        // Sorting leaves the list unchanged only if the percentages never drop.
        assertEquals(progress.sorted(), progress)
        assertTrue(progress.size > 2 && progress.first() in 0..99 && progress.last() == 100)
        assertEquals("content://com.cyravel.androidtv.fileprovider/cache/c.apk", uri.toString())
        assertTrue(apk.contentEquals(cached("c.apk")))
    }

    @Test
    fun startDownloadAndTrack2FollowsTheDownloadManagerToCompletion() {
        val progress = mutableListOf<Int>()
        var uri: Uri? = null
        val id = startDownloadAndTrack2(context, base + "files/update.apk",
            onProgress = { progress += it }, onComplete = { uri = it })
        // Robolectric's DownloadManager fetches nothing, so the test writes the file and sets the
        // request's sizes and status by hand.
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").writeBytes(apk)
        val request = shadowOf(shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(id))
        // Half of the total is set first, and the test waits until 50 shows up in progress.
        request.bytesSoFar = apk.size / 2L
        request.totalSize = apk.size.toLong()
        pumpUntil { 50 in progress }
        // Only a successful status with all bytes leads the tracker to call onComplete with the
        // DownloadManager's Uri.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        request.bytesSoFar = apk.size.toLong()
        pumpUntil { uri != null }
        assertEquals(context.getSystemService(DownloadManager::class.java)!!.getUriForDownloadedFile(id), uri)
        // A first poll that comes before the sizes are set reports indeterminate progress (-1) once.
        assertEquals(listOf(50, 100), progress.distinct().dropWhile { it == -1 })
    }

    @Test
    fun startDownloadAndTrack2ReportsADownloadThatIsRemoved() {
        var error: String? = null
        var completed = false
        val id = startDownloadAndTrack2(context, base + "files/update.apk",
            onProgress = {}, onComplete = { completed = it == null }, onError = { error = it })
        // Removing the request leaves the poll with no row. The tracker then reports the error and
        // calls onComplete with null.
        context.getSystemService(DownloadManager::class.java)!!.remove(id)
        pumpUntil { completed }
        assertEquals("Download information unavailable", error)
    }
}
