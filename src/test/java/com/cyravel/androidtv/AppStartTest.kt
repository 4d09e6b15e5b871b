/*
 * Starts the app with the local host running and checks that start-up filled AppContext and set up
 * Firebase. It also checks that the splash texts are followed by the login screen.
 */
package com.cyravel.androidtv

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.androidtv.utils.AppContext
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    private val app = appRule()
    @get:Rule val chain = hostAround(app)

    @Test
    fun startSetsUpTheAppAndSplashMovesOnToLogin() {
        val context = ApplicationProvider.getApplicationContext<MyApplication>()
        assertNotNull(AppContext.repo)
        assertNotNull(AppContext.fetchStateManager)
        // A fresh install reads the device code as "0", the default for unset strings.
        assertEquals("0", AppContext.deviceCode)
        assertTrue(FirebaseApp.getApps(context).isNotEmpty())
        app.waitForText("Northwind Partners")
        app.waitForText("Making Meetings Smarter")
        app.waitForText("Secure Login")
    }
}
