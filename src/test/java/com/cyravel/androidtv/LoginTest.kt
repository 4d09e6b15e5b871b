/*
 * UI tests of the login screen with the local host behind it. A listed PIN stores the device's
 * location, duty post, agency and a tracking session, then opens the main screen. A refused PIN
 * shows the server's message until the PIN is edited. The field takes at most four digits, and
 * Login is enabled only at four.
 */
package com.cyravel.androidtv

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.androidtv.utils.AppContext
import com.cyravel.androidtv.utils.PreferenceProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Waits for the login screen, then replaces the whole field text in one edit, so the field's
 * filter sees the full string at once.
 */
fun ComposeTestRule.enterPin(pin: String) {
    waitForText("Secure Login")
    onNode(hasSetTextAction()).performTextReplacement(pin)
}

/** Logs in from the login screen with a PIN of the backend's data file and waits for the main screen. */
fun ComposeTestRule.login(pin: String) {
    enterPin(pin)
    onNodeWithText("Login").performClick()
    // Times out through await after 15 seconds if the main screen never appears.
    waitForText("Example Business Centre")
}

@RunWith(AndroidJUnit4::class)
class LoginTest {
    private val app = appRule()
    @get:Rule val chain = hostAround(app)
    private val prefs = PreferenceProvider(ApplicationProvider.getApplicationContext())

    @Test
    fun listedPinStoresTheDeviceAndOpensMain() {
        app.login("1234")
        assertTrue(prefs.getBooleanValue("login_status"))
        assertEquals("L100", prefs.getStringValue("device_location_id"))
        assertEquals("D10", prefs.getStringValue("device_duty_post_id"))
        assertEquals("Northwind Partners", prefs.getStringValue("device_agency_name"))
        val sessionId = AppContext.currentSessionId!!
        // The login's session id is also saved in the preferences, so it can be restored after a
        // restart.
        assertEquals(sessionId, prefs.getSavedSessionId())
        val session = runBlocking { AppContext.repo!!.getSession(sessionId) }!!
        assertEquals("1234", session.deviceCode)
    }

    @Test
    fun refusedPinShowsTheServersMessageUntilEdited() {
        app.enterPin("0000")
        app.onNodeWithText("Login").performClick()
        app.waitForText("Invalid PIN: no device is registered with 0000")
        // Any edit clears the error, even one that leaves the PIN too short to log in.
        app.enterPin("000")
        app.waitForIdle()
        assertTrue(app.onAllNodesWithText("Invalid PIN", substring = true).fetchSemanticsNodes().isEmpty())
        assertTrue(!prefs.getBooleanValue("login_status"))
    }

    private fun pinIs(pin: String) = SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(pin))

    @Test
    fun pinTakesDigitsOnlyUpToFourAndLoginNeedsFour() {
        app.enterPin("12a")
        // A replacement containing a non-digit is refused whole, leaving the field empty rather
        // than holding 12.
        app.onNode(hasSetTextAction()).assert(pinIs(""))
        app.enterPin("123")
        app.onNodeWithText("Login").assertIsNotEnabled()
        app.enterPin("12345")
        // Five digits are refused whole too, so the earlier 123 stays.
        app.onNode(hasSetTextAction()).assert(pinIs("123"))
        app.enterPin("1234")
        app.onNodeWithText("Login").assertIsEnabled()
    }
}
