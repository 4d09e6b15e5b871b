/*
 * Exercises LocalTrackerRepository on the Room database. It covers sessions and their events,
 * grouping by device, JSON export, sync marking, identity mappings, wiping everything, and
 * deleting events past a retention age.
 */
package com.cyravel.androidtv

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.androidtv.room.TrackerDatabase
import com.cyravel.androidtv.room.entity.EventEntity
import com.cyravel.androidtv.room.entity.SessionEntity
import com.cyravel.androidtv.utils.AppContext
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocalTrackerRepositoryTest {
    /**
     * Getters, so each use reads the current AppContext repo and database instance.
     */
    private val repo get() = AppContext.repo!!
    private val db get() = TrackerDatabase.getInstance(ApplicationProvider.getApplicationContext())

    @Before
    fun setUp() = runBlocking { repo.deleteAllData() }

    /**
     * The id's last character becomes the day of the start time, so ids must end in a digit from 1
     * to 9.
     */
    private fun session(id: String, device: String) =
        SessionEntity(id, device, null, "2026-01-0${id.last()}T00:00:00.000Z", null, "15", 35, "m", "x", "1.0", "en_US")

    @Test
    fun sessionsAndEventsAreStoredReadGroupedSyncedAndWiped() = runBlocking {
        repo.createSession(session("s1", "1234"))
        repo.createSession(session("s2", "5678"))
        // The null items_count is expected to be left out of the stored props JSON.
        repo.persistEvent("e1", "s1", "initial_fetch", mapOf("status" to "success", "items_count" to null))
        repo.persistEvent("e2", "s2", "fetch_failure", null)
        assertEquals("1234", repo.getSession("s1")!!.deviceCode)
        assertEquals(listOf("s1"), repo.getSessionsForDevice("1234").map { it.sessionId })
        // Filtering by device 1234 leaves only s1, with its single event.
        val grouped = repo.getAllLogsGrouped("1234").single()
        assertEquals(listOf("initial_fetch"), grouped.events.map { it.eventType })
        assertEquals("""{"status":"success"}""", grouped.events.single().propsJson)
        // Without a device filter, both sessions are grouped.
        assertEquals(2, repo.getAllLogsGrouped().size)
        assertTrue(repo.exportAllEventsAsJson().contains("\"eventId\":\"e2\""))
        repo.markEventsSynced(listOf("e1"))
        assertEquals(listOf("e2"), repo.getUnsyncedEvents().map { it.eventId })
        // A null user id is expected to be stored as an empty string.
        repo.upsertIdentityMapping("1234", null)
        assertEquals("", db.identityMappingDao().getMappingsForDevice("1234").last().userId)
        repo.deleteAllData()
        assertNull(repo.getSession("s1"))
        assertTrue(repo.getUnsyncedEvents().isEmpty())
    }

    @Test
    fun retentionDeletesOnlyEventsOlderThanItsDaysAndAnEmptySyncListChangesNothing() = runBlocking {
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val day = 24 * 3600 * 1000L
        // Events 31 and 29 days old, with UTC timestamps in ISO form.
        for (days in listOf(31, 29)) {
            val ts = iso.format(System.currentTimeMillis() - days * day)
            db.eventDao().insert(EventEntity("id$days", "e$days", "s", "old", ts, "{}"))
        }
        // An empty id list marks nothing, so both events stay unsynced.
        repo.markEventsSynced(emptyList())
        assertEquals(2, repo.getUnsyncedEvents().size)
        // With a 30-day cutoff, the 31-day-old event is deleted and the 29-day-old one stays.
        repo.deleteOldEvents(30)
        assertEquals(listOf("e29"), repo.getUnsyncedEvents().map { it.eventId })
    }
}
