/*
 * Drives the update prompt's Compose screens under Robolectric. The outer rule raises the
 * backend's offered version to 2 before hostAround starts the app, and restores the version and
 * apk name afterwards, so each test starts with a compulsory update on screen. Each test clicks
 * Update Now, waits for the download to end, then checks what Install now leads to. The outcomes
 * are the package installer, the unknown-sources settings when no installer resolves, or a retry
 * after a failed download.
 */
package com.cyravel.androidtv

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.backend.Backend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdatePromptTest {
    private val app = appRule()
    private val update = Backend.data.getAsJsonObject("update")

    /** The backend offers version 2 (the manifest's versionCode is 1) while the app starts. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = update.addProperty("app_version", 2)
        override fun after() {
            update.addProperty("app_version", 1)
            // Reset here because the failed-download test points the apk at another file.
            update.addProperty("apk", "update.apk")
        }
    }).around(hostAround(app))

    @Test
    fun updateNowDownloadsAndInstallNowStartsTheInstaller() {
        app.waitForText("Version: Version : 2")
        app.onNodeWithText("Update Now").performClick()
        app.waitForText("Install required")
        app.onNodeWithText("Install now").performClick()
        // The installer intent is read from the application's shadow rather than the activity's.
        val started = shadowOf(ApplicationProvider.getApplicationContext<MyApplication>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        app.waitForText("Secure Login")
    }

    @Test
    fun withoutAnInstallerItAsksForUnknownSourcesThenReportsTheFailure() {
        app.waitForText("Update Available")
        app.onNodeWithText("Update Now").performClick()
        app.waitForText("Install required")
        val activity = shadowOf(app.activity)
        // Only the settings screen resolves: no package installer.
        shadowOf(app.activity.application).checkActivities(true)
        val settingsScreen = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings" } }
        // With checkActivities on, starting an intent that resolves to nothing throws, so only
        // this settings intent can start and the installer's ACTION_VIEW cannot.
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.cyravel.androidtv")), settingsScreen)
        app.onNodeWithText("Install now").performClick()
        val settings = activity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        // Granting install permission before RESULT_OK makes the app try the installer again,
        // which still cannot resolve.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        activity.receiveResult(settings.intent, Activity.RESULT_OK, null)
        app.waitForText("Unable to open installer.")
    }

    @Test
    fun failedDownloadShowsItsMessageAndUpdateNowTriesAgain() {
        // No later.apk exists among the backend's files, so the download answers 404.
        update.addProperty("apk", "later.apk")
        app.waitForText("Update Available")
        app.onNodeWithText("Update Now").performClick()
        app.waitForText("Download failed: HTTP 404")
        // The update is compulsory, so Update Now is the only way on: it tries again once the file is there.
        val files = File(javaClass.getResource("/backend/files/update.apk")!!.toURI()).parentFile
        val later = File(files, "later.apk")
        try {
            // The backend reads its files on each request, so the copy is served on the next try;
            // finally removes it so later runs get 404 again.
            File(files, "update.apk").copyTo(later)
            app.onNodeWithText("Update Now").performClick()
            app.waitForText("Install required")
        } finally {
            later.delete()
        }
    }
}
