/*
 * Reacts to the system's download-complete broadcast by checking that the finished download's ID
 * matches the one saved under download_id in the update_prefs preferences. It then resolves a Uri
 * for the APK, first from DownloadManager and otherwise from update.apk in the app's external
 * downloads directory. If either gives a Uri, it posts a high-priority notification whose tap and
 * Install action both open the package installer on that Uri. The download ID must be stored
 * before the broadcast arrives, or the broadcast is ignored.
 */
package com.cyravel.androidtv.updateapp

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.cyravel.androidtv.R
import java.io.File

class DownloadCompleteReceiver : BroadcastReceiver() {
    companion object {
        private const val PREFS = "update_prefs"
        private const val KEY_DOWNLOAD_ID = "download_id"
        private const val APK_FILENAME = "update.apk"
        private const val NOTIF_CHANNEL = "update_channel"
        private const val NOTIF_ID = 1001
    }

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        // Broadcasts for any other download end here, so only the tracked update download leads to
        // a notification.
        if (id != stored) return
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A failed lookup is logged and turned into null, so the file fallback below still gets a
        // chance.
        val uri: Uri? = try { dm.getUriForDownloadedFile(id) } catch (e: Exception) { e.printStackTrace(); null }

        // Fall back to the APK in the app's external downloads dir
        val apkUri: Uri? = uri ?: run {
            val f = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILENAME)
            // Uses the same authority string as Downloader's default, so both classes build
            // content Uris through one provider.
            if (f.exists()) FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f) else null
        }

        if (apkUri != null) {
            postInstallNotification(context, apkUri)
        }
    }

    private fun postInstallNotification(context: Context, apkUri: Uri) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with this ID does not add a second channel, so
        // calling this on every broadcast is harmless.
        val channel = NotificationChannel(NOTIF_CHANNEL, "App updates", NotificationManager.IMPORTANCE_HIGH)
        nm.createNotificationChannel(channel)

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because a receiver has no activity task, and the read grant lets
            // the installer open a content Uri it does not own.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_IMMUTABLE stops the recipient from changing the install intent, and
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of creating another.
        val pending = PendingIntent.getActivity(
            context,
            0,
            installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, NOTIF_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Update ready to install")
            .setContentText("Tap to install the new version")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .addAction(R.drawable.stat_sys_install, "Install", pending)

        // A fixed ID means a newer update notification replaces the old one instead of adding
        // another.
        nm.notify(NOTIF_ID, builder.build())
    }
}
