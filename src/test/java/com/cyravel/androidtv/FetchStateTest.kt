/*
 * Tests which events the two fetch state managers write to LocalTrackerRepository as polling
 * results arrive, reading them back from the JSON export. FetchStateManagerSuspend writes the
 * first result and each switch between success and failure. FetchStateManagerSuspend2 also keeps
 * recent successes and writes them just before a failure, then adds heartbeats and a recovery.
 */
package com.cyravel.androidtv

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.androidtv.repository.LocalTrackerRepository
import com.cyravel.androidtv.utils.AppContext
import com.cyravel.androidtv.utils.FetchResult
import com.cyravel.androidtv.utils.FetchStateManagerSuspend
import com.cyravel.androidtv.utils.FetchStateManagerSuspend2
import com.cyravel.androidtv.utils.PreferenceProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FetchStateTest {
    private lateinit var repo: LocalTrackerRepository

    @Before
    fun setUp() {
        repo = AppContext.repo!!
        // Each test starts from an empty store, because written() reads back every event.
        runBlocking { repo.deleteAllData() }
    }

    private fun written() = runBlocking { repo.exportAllEventsAsJson() }.let {
        // Lists each eventType in export order, which is the order the assertions compare.
        Regex("\"eventType\":\"([a-z_]+)\"").findAll(it).map { m -> m.groupValues[1] }.toList()
    }

    private fun writtenProps() = runBlocking { repo.exportAllEventsAsJson() }

    @Test
    fun onlyTransitionsAreWrittenInitialFetchFirst() = runBlocking {
        val manager = FetchStateManagerSuspend(repo, "1234", null)
        // No session has been started yet, so this result is not written.
        manager.handleFetchResult(FetchStateManagerSuspend.FetchResult(true, 5))
        assertEquals(emptyList<String>(), written())
        manager.startSession("s", null)
        // The first result after startSession becomes initial_fetch even though it failed. The
        // repeated failure writes nothing, the first true writes fetch_recovery, the next true
        // nothing, and the last false writes fetch_failure.
        for (ok in listOf(false, false, true, true, false)) {
            manager.handleFetchResult(FetchStateManagerSuspend.FetchResult(ok, 5, statusCode = 104, errorMessage = "m"))
        }
        assertEquals(listOf("initial_fetch", "fetch_recovery", "fetch_failure"), written())
        // status_code sits inside the escaped props JSON string, hence the backslash before the
        // quote.
        assertEquals(true, writtenProps().contains("""status_code\":104"""))
    }

    @Test
    fun aSessionSavedBeforeARestartIsTrackedAgain() = runBlocking {
        PreferenceProvider(MyApplication.instance).saveCurrentSessionId("restored")
        // Runs the app start again, which gives AppContext's fetch manager the saved session id.
        MyApplication.instance.onCreate()
        AppContext.fetchStateManager!!.handleFetchResult(FetchStateManagerSuspend.FetchResult(true, 5))
        assertEquals(listOf("initial_fetch"), written())
        assertEquals(true, writtenProps().contains("\"sessionId\":\"restored\""))
    }

    @Test
    fun bufferedSuccessesAreFlushedBeforeAFailure() = runBlocking {
        val manager = FetchStateManagerSuspend2(repo, "1234", null)
        manager.startSession("s", null)
        // Successes with latencies 1 to 5: the first is initial_fetch and the buffer keeps 3, 4
        // and 5. Failure 6 flushes them, 7 is a heartbeat, and success 8 is both the recovery and
        // buffered. Failure 9 therefore writes 8 again.
        for (i in 1..5) manager.handleFetchResult(FetchResult(true, i.toLong()))
        manager.handleFetchResult(FetchResult(false, 6))
        manager.handleFetchResult(FetchResult(false, 7))
        manager.handleFetchResult(FetchResult(true, 8))
        manager.handleFetchResult(FetchResult(false, 9))
        assertEquals(
            listOf("initial_fetch", "pre_failure_success", "pre_failure_success", "pre_failure_success", "fetch_failure",
                "failure_heartbeat", "fetch_recovery", "pre_failure_success", "fetch_failure"),
            written()
        )
        // The three most recent successes before the first failure: latencies 3, 4 and 5.
        val latencies = Regex("latency_ms\\\\\":(\\d+)").findAll(writtenProps()).map { it.groupValues[1].toInt() }.toList()
        assertEquals(listOf(1, 3, 4, 5, 6, 7, 8, 8, 9), latencies)
    }

    @Test
    fun bufferSizeZeroWritesOnlyTheFailure() = runBlocking {
        // With a zero-size buffer no success is kept, so only the initial fetch and the failure
        // are written.
        val manager = FetchStateManagerSuspend2(repo, "1234", null, preFailureBufferSize = 0)
        manager.startSession("s", null)
        manager.handleFetchResult(FetchResult(true, 1))
        manager.handleFetchResult(FetchResult(true, 2))
        manager.handleFetchResult(FetchResult(false, 3))
        assertEquals(listOf("initial_fetch", "fetch_failure"), written())
    }
}
