/*
 * Checks two receivers under Robolectric. A download-complete broadcast posts the install
 * notification only when its id equals the download_id saved in update_prefs. The progress
 * broadcast is logged under the tag TAG as a percentage, and only while MainActivity is started.
 * Each broadcast goes through the application context and is followed by idling the main looper,
 * so the receivers have run before notifications or ShadowLog are read.
 */
package com.cyravel.androidtv

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class ReceiversTest {
    private val context = ApplicationProvider.getApplicationContext<MyApplication>()

    private fun notifications() =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun downloadComplete(id: Long) {
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Robolectric delivers broadcasts on the main looper; without idling, the assertions would
        // run before the receiver.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadCompletePostsTheInstallNotificationForTheStoredDownloadOnly() {
        startHost()
        context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit().putLong("download_id", 42L).commit()
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").writeBytes(byteArrayOf(1, 2, 3))
        // 41 is not the stored 42, so nothing is posted.
        downloadComplete(41L)
        assertTrue(notifications().isEmpty())
        downloadComplete(42L)
        val notification = notifications().single()
        assertEquals("Update ready to install", shadowOf(notification).contentTitle)
    }

    @Test
    fun updateReceiverLogsProgressOnlyWhileTheActivityIsStarted() {
        startHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun progress(soFar: Long, total: Long) {
            context.sendBroadcast(Intent("com.example.app.UPDATE_DOWNLOAD_PROGRESS").setPackage(context.packageName)
                .putExtra("bytes_so_far", soFar).putExtra("total_bytes", total))
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun logged() = ShadowLog.getLogsForTag("TAG").map { it.msg }
        progress(512, 2048)
        progress(512, 0)
        // 512 of 2048 is 25 percent; a total of 0 logs -1 instead of a percentage.
        assertEquals(listOf("onReceive: 25", "onReceive: -1"), logged())
        // Once the activity is stopped the receiver no longer logs, so the count stays at the two
        // lines above.
        activity.pause().stop()
        progress(1024, 2048)
        assertEquals(2, logged().size)
    }
}
