package com.cyravel.androidtv

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import com.cyravel.host.startHostPart
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** The host's part, as the start does it; returns the backend's base URL. */
fun startHost(): String {
    // Each Robolectric test has a data dir of its own, while FileProvider keeps the first one's roots.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return startHostPart()
}

/** MainActivity launched after the host's part; effects resume on the main thread, as on Android. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

fun hostAround(rule: ComposeTestRule): RuleChain =
    RuleChain.outerRule(object : ExternalResource() { override fun before() { startHost() } }).around(rule)

/** Runs the main looper until [done], for calls that answer there from other threads. */
fun pumpUntil(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    error("condition not met")
}

/** Waits for [condition], running the main looper's tasks, which an idle Compose leaves waiting. */
fun ComposeTestRule.await(condition: () -> Boolean) =
    waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun ComposeTestRule.waitForText(text: String) =
    await { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
