/*
 * Logs in through the UI and checks the main screen against the host's data: QR pages and
 * instructions, a location without QR codes, a refused location, logout by long press, and the
 * fetch events written while polling. Tests that edit Backend.data in place restore it in finally,
 * so later tests see it unchanged.
 */
package com.cyravel.androidtv

import android.os.Looper
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.androidtv.utils.AppContext
import com.cyravel.androidtv.utils.PreferenceProvider
import com.cyravel.backend.Backend
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    private val app = appRule()
    @get:Rule val chain = hostAround(app)

    private fun fetchEvents() = runBlocking {
        val sessionId = AppContext.currentSessionId!!
        // Event types of the session opened by this login, in stored order.
        AppContext.repo!!.getAllLogsGrouped().single { it.session.sessionId == sessionId }.events.map { it.eventType }
    }

    /**
     * Ignores screen_view events and waits until the remaining types equal the given ones exactly,
     * in order.
     */
    private fun waitForEvents(vararg types: String) =
        app.await { fetchEvents().filter { it != "screen_view" } == types.toList() }

    @Test
    fun showsQrPagesAndLongPressOnTheLogoLogsOut() {
        app.login("1234")
        app.waitForText("Scan the QR to Register Your Visit")
        app.waitForText("Walk-In Interview Registration - ACME")
        app.waitForText("Block A, 1 Example Road, Sample City 000000")
        waitForEvents("initial_fetch")
        // A long press on the logo logs out and returns to the login screen.
        app.onNodeWithContentDescription("Logo").performTouchInput { longClick() }
        app.waitForText("Secure Login")
        assertFalse(PreferenceProvider(ApplicationProvider.getApplicationContext()).getBooleanValue("login_status"))
    }

    @Test
    fun singlePageLayoutShowsTheInstructions() {
        app.login("5678")
        app.waitForText("Scan the QR to Register Your Visit")
        app.waitForText("Show Documents at Reception")
    }

    @Test
    fun aLocationWithoutQrCodesShowsNoPages() {
        val annex = Backend.data.getAsJsonObject("locations").getAsJsonObject("L200")
        // Removes L200's qr entry from the shared backend data; finally puts it back.
        val qr = annex.remove("qr")
        try {
            app.login("5678")
            waitForEvents("initial_fetch")
            // The loading text disappearing shows that the screen settled with no pages at all.
            app.await { app.onAllNodesWithText("Loading...").fetchSemanticsNodes().isEmpty() }
            app.onNodeWithText("Example Business Centre").assertExists()
        } finally {
            annex.add("qr", qr)
        }
    }

    @Test
    fun refusedLocationShowsItsMessageAndCode() {
        app.login("9999")
        // The refusal shows the server's message, with the error code on the line below.
        app.waitForText("No QR codes are set up for location L900 at duty post D90\nError Code :104")
        waitForEvents("initial_fetch")
    }

    @Test
    fun pollingRecordsFailureAndRecovery() {
        val dutyPosts = Backend.data.getAsJsonObject("locations").getAsJsonObject("L100").getAsJsonArray("dutyposts")
        try {
            app.login("1234")
            waitForEvents("initial_fetch")
            // Removing the only duty post makes the backend refuse the next poll.
            dutyPosts.remove(0)
            // Moves the main looper's clock on by 10 seconds so that a poll comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            waitForEvents("initial_fetch", "fetch_failure")
            // The QR pages of the last success stay on screen while the backend refuses.
            app.waitForText("Walk-In Interview Registration - ACME")
            dutyPosts.add("D10")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            waitForEvents("initial_fetch", "fetch_failure", "fetch_recovery")
        } finally {
            // Adds D10 back only if the test stopped before restoring it.
            if (dutyPosts.isEmpty) dutyPosts.add("D10")
        }
    }
}
