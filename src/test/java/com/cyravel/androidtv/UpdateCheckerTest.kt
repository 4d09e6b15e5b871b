/*
 * Tests UpdateChecker.checkForUpdate against the local backend, which builds its update answer on
 * each request from the shared update object in Backend.data. Each answer is sorted into
 * UpdateAvailable, NoUpdate or Error. A test that changes the data restores it in finally, so
 * other tests see the default.
 */
package com.cyravel.androidtv

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.androidtv.updateapp.UpdateCheckResult
import com.cyravel.androidtv.updateapp.UpdateChecker
import com.cyravel.backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateCheckerTest {
    private val context = ApplicationProvider.getApplicationContext<MyApplication>()
    private val base = startHost()
    private fun check(url: String) = runBlocking { UpdateChecker.checkForUpdate(context, url) }

    @Test
    fun newerVersionIsOfferedWithItsApk() {
        val update = Backend.data.getAsJsonObject("update")
        try {
            // Version 2 is newer than the app's versionCode 1, so an update is offered.
            update.addProperty("app_version", 2)
            val result = check(base + "api/check_app_update_status") as UpdateCheckResult.UpdateAvailable
            assertEquals(2, result.versionCode)
            assertEquals(base + "files/update.apk", result.apkUrl)
        } finally {
            update.addProperty("app_version", 1)
        }
    }

    @Test
    fun sameVersionBlankUrlAndOtherErrorCodesMeanNoUpdate() {
        // The backend's default version 1 equals the app's, so there is no update; a blank URL
        // also gives NoUpdate.
        assertEquals(UpdateCheckResult.NoUpdate, check(base + "api/check_app_update_status"))
        assertEquals(UpdateCheckResult.NoUpdate, check(" "))
        // The login endpoint answers error_code 101 to an unknown PIN.
        assertEquals(UpdateCheckResult.NoUpdate, check(base + "api/device_login?device_code=1"))
    }

    @Test
    fun missingApkUrlOrUnreachableServerIsAnError() {
        // A known PIN gets error_code 200 with no apk_url.
        assertEquals(UpdateCheckResult.Error("Invalid update metadata from server"), check(base + "api/device_login?device_code=1234"))
        // Nothing on port 1 answers, so the call fails and the result is an Error.
        assertTrue(check("http://127.0.0.1:1/api/check_app_update_status") is UpdateCheckResult.Error)
    }
}
