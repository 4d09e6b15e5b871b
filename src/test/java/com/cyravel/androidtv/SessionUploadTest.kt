/*
 * Runs SessionUploadWorker through WorkManager against rows written into the Room database. What
 * it uploaded is read back from the FirebaseDatabase log lines of the form set sessions/<id> =
 * <json>. setUp starts the host and empties all data, so each test sees only its own sessions and
 * events. The tests check the uploaded session and events, the summary figures, and that events
 * are marked synced only when the write succeeds.
 */
package com.cyravel.androidtv

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyravel.androidtv.analytics.SessionUploadWorker
import com.cyravel.androidtv.room.TrackerDatabase
import com.cyravel.androidtv.room.entity.EventEntity
import com.cyravel.androidtv.room.entity.SessionEntity
import com.cyravel.androidtv.utils.AppContext
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class SessionUploadTest {
    private val context = ApplicationProvider.getApplicationContext<MyApplication>()
    /**
     * Read afresh on each use; the !! throws if AppContext.repo has not been set by then.
     */
    private val repo get() = AppContext.repo!!

    @Before
    fun setUp() {
        startHost()
        runBlocking { repo.deleteAllData() }
    }

    private fun session(id: String) = runBlocking {
        repo.createSession(SessionEntity(id, "1234", "1234", "2026-01-01T00:00:00.000Z", null, "15", 35, "m", "x", "1.0", "en_US"))
    }

    private fun event(sessionId: String, type: String, ts: String, props: String) = runBlocking {
        // The event's first id joins session id and timestamp, so events of one session need
        // distinct timestamps.
        TrackerDatabase.getInstance(context).eventDao().insert(EventEntity("$sessionId-$ts", "e-$ts", sessionId, type, ts, props))
    }

    /** Runs SessionUploadWorker through WorkManager until it has finished or asked for a retry. */
    private fun runUpload(): WorkInfo {
        val request = OneTimeWorkRequest.Builder(SessionUploadWorker::class.java).build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        lateinit var info: WorkInfo
        pumpUntil {
            info = workManager.getWorkInfoById(request.id).get()!!
            // Stops when the work is done, or when it is back in ENQUEUED after at least one
            // attempt, which is how a requested retry appears.
            info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)
        }
        return info
    }

    private fun uploaded(sessionId: String): JsonObject {
        // If a session was written more than once, the last matching write wins; with none logged,
        // last throws.
        val line = ShadowLog.getLogsForTag("FirebaseDatabase").last { it.msg.startsWith("set sessions/$sessionId = ") }
        return JsonParser.parseString(line.msg.substringAfter(" = ")).asJsonObject
    }

    @Test
    fun uploadsEachSessionAndMarksItsEventsSynced() {
        session("s1")
        event("s1", "initial_fetch", "2026-01-01T00:00:01.000Z", """{"status":"success"}""")
        event("s1", "fetch_failure", "2026-01-01T00:00:02.000Z", """{"status":"fail"}""")
        assertEquals(WorkInfo.State.SUCCEEDED, runUpload().state)
        val payload = uploaded("s1")
        assertEquals("1234", payload.getAsJsonObject("session")["deviceCode"].asString)
        assertEquals(2, payload.getAsJsonArray("events").size())
        assertTrue(runBlocking { repo.getUnsyncedEvents() }.isEmpty())
    }

    @Test
    fun summaryCountsFailuresByTypeOrStatusAndKeepsUnparseablePropsRaw() {
        event("s2", "LOAD_FAILED", "2026-01-01T00:00:03.000Z", "{}")
        event("s2", "initial_fetch", "2026-01-01T00:00:01.000Z", """{"status":"fail"}""")
        event("s2", "fetch_recovery", "2026-01-01T00:00:02.000Z", "not json")
        assertEquals(WorkInfo.State.SUCCEEDED, runUpload().state)
        val payload = uploaded("s2")
        val summary = payload.getAsJsonObject("summary")
        assertEquals(3, summary["events_count"].asInt)
        // Two of the three events count as failures: LOAD_FAILED by its type and initial_fetch by
        // its fail status. fetch_recovery, whose props cannot be parsed, is not counted.
        assertEquals(2, summary["failures"].asInt)
        // First and last come from the timestamps, not the insertion order: the earliest event was
        // inserted second.
        assertEquals("2026-01-01T00:00:01.000Z", summary["first_event_ts"].asString)
        assertEquals("2026-01-01T00:00:03.000Z", summary["last_event_ts"].asString)
        val recovery = payload.getAsJsonArray("events").map { it.asJsonObject }.single { it["event_type"].asString == "fetch_recovery" }
        assertEquals("not json", recovery.getAsJsonObject("props")["raw"].asString)
        // No session row exists for s2, so sessionId is written as null, which the log keeps since
        // it serialises nulls.
        assertTrue(payload.getAsJsonObject("session")["sessionId"].isJsonNull)
    }

    @Test
    fun failedWriteLeavesTheEventsUnsyncedForARetry() {
        // The dot in bad.id is refused as a database key, so the write for this session fails.
        event("bad.id", "initial_fetch", "2026-01-01T00:00:01.000Z", "{}")
        val info = runUpload()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(listOf("bad.id"), runBlocking { repo.getUnsyncedEvents() }.map { it.sessionId })
        // Cancels the retrying work and clears its event so neither reaches later tests, as
        // WorkManager keeps one instance per JVM.
        WorkManager.getInstance(context).cancelAllWork()
        runBlocking { repo.deleteAllData() }
    }
}
