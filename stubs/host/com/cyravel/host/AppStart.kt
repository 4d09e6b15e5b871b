// The start: the stand-in backend on 127.0.0.1, then MainActivity launched by Robolectric (the
// Android host here) with MyApplication from the manifest, printing the texts each screen shows.
// It does only the host's part that Robolectric leaves out: creating androidx.startup's provider,
// which initialises WorkManager. Run by the README's start command.
package com.cyravel.host

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.cyravel.androidtv.MainActivity
import com.cyravel.backend.Backend
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part that Robolectric leaves out, shared by the start and the tests: the backend on
 * -Dbackend.port, with api.base.url pointed at it, and androidx.startup's provider, which
 * initialises WorkManager (once a JVM, as WorkManager keeps its instance). Returns the base URL.
 */
fun startHostPart(): String {
    val base = Backend.start(Integer.getInteger("backend.port", 18080))
    if (!WorkManager.isInitialized()) {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cyravel.androidtv.androidx-startup")
    }
    return base
}

@RunWith(AndroidJUnit4::class)
class AppStart {
    @Test
    fun start() {
        println("backend: " + startHostPart())
        val roots = mutableListOf<ViewRootForTest>()
        var shown = ""
        // Every 20 ms of the app's clock, the texts of every window shown (dialogs have their own).
        val main = Handler(Looper.getMainLooper())
        val printTexts = object : Runnable {
            override fun run() {
                val texts = roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
                    root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
                        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                }.joinToString(" | ")
                if (texts != shown && texts.isNotEmpty()) println("screen: $texts")
                shown = texts
                main.postDelayed(this, 20)
            }
        }
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        main.post(printTexts)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 10)
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        println("start: stopped after the run time (start.seconds)")
    }
}
