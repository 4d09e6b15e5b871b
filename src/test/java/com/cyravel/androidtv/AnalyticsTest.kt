/*
 * Checks under Robolectric what AnalyticsDirect and NavigationTracker pass to Firebase Analytics
 * by reading the FirebaseAnalytics log tag back. The first test covers how cached device and user
 * ids are merged into event parameters. The second checks that navigation events carry a
 * session_id only between startSession and endSession.
 */
package com.cyravel.androidtv

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.androidtv.analytics.AnalyticsDirect
import com.cyravel.androidtv.analytics.NavigationTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class AnalyticsTest {
    private val context = ApplicationProvider.getApplicationContext<MyApplication>()

    /** What reached Firebase Analytics; events are sent in the background, so it waits for [count]. */
    private fun sent(count: Int): List<String> {
        // Log entries are added from other threads, so this pumps the main looper until at least
        // count entries exist; pumpUntil fails after about 500 rounds of 10 ms.
        pumpUntil { ShadowLog.getLogsForTag("FirebaseAnalytics").size >= count }
        return ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
    }

    @Test
    fun eventsCarryTheCachedIdsUnlessTheCallerGivesThem() {
        ShadowLog.clear()
        AnalyticsDirect.setDeviceId("dev1")
        AnalyticsDirect.setUserId("user1")
        // The null-valued key skipped is expected to vanish, while device_id and user_id come from
        // the cached ids.
        AnalyticsDirect.logEvent(context, "opened", mapOf("count" to 2, "skipped" to null))
        assertEquals(listOf("logEvent: opened {count=2, device_id=dev1, user_id=user1}"), sent(1))
        // setUserIdOnSdk also replaces the cached id, so the later screen_view carries user2.
        AnalyticsDirect.setUserIdOnSdk(context, "user2")
        // A null property value leaves no log entry. Four entries minus the first therefore leave
        // three.
        AnalyticsDirect.setUserProperty(context, "floor", null)
        AnalyticsDirect.setUserProperty(context, "site", "L100")
        AnalyticsDirect.logScreen(context, "Main")
        assertEquals(
            listOf("setUserId: user2", "setUserProperty: site = L100", "logEvent: screen_view {device_id=dev1, screen_class=Compose, screen_name=Main, user_id=user2}"),
            sent(4).drop(1)
        )
    }

    @Test
    fun navigationEventsCarryTheSessionWhileOneIsOpen() {
        // With no device id cached, no device_id key comes before session_id, so the prefixes
        // below match exactly.
        AnalyticsDirect.setDeviceId(null)
        NavigationTracker.startSession()
        ShadowLog.clear()
        NavigationTracker.trackScreenOpen(context, "Main")
        NavigationTracker.trackNavigate(context, "Splash", "Main", mapOf("to" to "Login"))
        NavigationTracker.endSession()
        NavigationTracker.trackAction(context, "logout")
        val events = sent(4)
        assertTrue(events.any { it.startsWith("logEvent: screen_open {screen=Main, session_id=") })
        assertTrue(events.any { it.startsWith("logEvent: navigate {from=Splash, session_id=") && "to=Login" in it })
        assertTrue(events.any { it.startsWith("logEvent: user_action {action=logout, ts=") && "session_id" !in it })
    }
}
