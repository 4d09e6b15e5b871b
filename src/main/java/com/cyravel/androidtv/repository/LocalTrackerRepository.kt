/*
 * Wraps the Room-backed TrackerDatabase to record analytics sessions, events and device-to-user
 * identity mappings. Each call except deleteAllData runs its DAO work inside
 * withContext(Dispatchers.IO), so callers may suspend from any dispatcher. Events get their
 * properties serialized to JSON by one shared Gson instance and a UTC timestamp from isoNow.
 * Callers read unsynced events in batches and then flag them through markEventsSynced. Other read
 * helpers group events under their sessions or export every event as one JSON string.
 */
package com.cyravel.androidtv.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.cyravel.androidtv.room.TrackerDatabase
import com.cyravel.androidtv.room.entity.EventEntity
import com.cyravel.androidtv.room.entity.IdentityMappingEntity
import com.cyravel.androidtv.room.entity.SessionEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalTrackerRepository(context: Context) {

    private val context: Context
    internal val db: TrackerDatabase
    private val gson: Gson


    init {

        this.context = context
        gson = Gson()

        this.db = TrackerDatabase.getInstance(context)
    }

    /**
     * A fresh SimpleDateFormat is built on each call. The zone is pinned to UTC so the literal 'Z'
     * suffix matches the value. Locale.US keeps the digits ASCII. Every field in the pattern is
     * fixed-width.
     */
    private fun isoNow(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    suspend fun createSession(session: SessionEntity) {
        withContext(Dispatchers.IO) {
            db.sessionDao().insert(session)
        }
    }

    /**
     * Insert an event with its properties serialized as JSON.
     */
    suspend fun persistEvent(eventId: String, sessionId:String, eventType: String, props: Map<String, Any?>?) {
        withContext(Dispatchers.IO) {
            // A null props map is serialized by Gson as the text "null", not as an empty object.
            val propsJson = gson.toJson(props)
            // Each stored row gets a fresh random id; eventId is kept in its own column, so one
            // eventId can appear in many rows.
            val entityId = UUID.randomUUID().toString()
            val entity = EventEntity(
                id = entityId,
                eventId = eventId,
                sessionId = sessionId,
                eventType = eventType,
                eventTs = isoNow(),
                propsJson = propsJson,
                synced = false
            )
            Log.d("AllLogs", " persistEvent : $sessionId")

            db.eventDao().insert(entity)

        }
    }

    /**
     * Return unsynced events (small batch).
     */
    suspend fun getUnsyncedEvents(limit: Int = 500): List<EventEntity> {
        return withContext(Dispatchers.IO) {
            db.eventDao().getUnsynced(limit)
        }
    }

    /**
     * Mark a collection of eventIds as synced.
     */
    suspend fun markEventsSynced(eventIds: List<String>) {
        withContext(Dispatchers.IO) {
            // An empty list returns early, so the DAO is never called with nothing to mark.
            if (eventIds.isNotEmpty()) {
                db.eventDao().markSynced(eventIds)
            }
        }
    }

    /**
     * Delete events older than the retention period.
     */
    suspend fun deleteOldEvents(retentionDays: Int = 30) {
        withContext(Dispatchers.IO) {
            val cal = Calendar.getInstance()
            // The cutoff is now minus retentionDays days on the calendar, so 30 gives thirty days
            // back. A negative value moves the cutoff into the future.
            cal.add(Calendar.DAY_OF_YEAR, -retentionDays)
            // This uses the same pattern and UTC zone as isoNow. The cutoff therefore has the same
            // string layout as the stored eventTs values.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val cutoff = sdf.format(cal.time)
            db.eventDao().deleteOlderThan(cutoff)
        }
    }

    /**
     * Get all events as a JSON string.
     */
    suspend fun exportAllEventsAsJson(): String = withContext(Dispatchers.IO) {
        val events = db.eventDao().getAll()
        gson.toJson(events)
    }

    suspend fun getSessionsForDevice(deviceCode: String): List<SessionEntity> = withContext(Dispatchers.IO) {
        db.sessionDao().getSessionsForDevice(deviceCode)
    }

    /**
     * Upsert identity mapping (device -> user). Use when userId known.
     */
    suspend fun upsertIdentityMapping(deviceCode: String, userId: String?) {
        withContext(Dispatchers.IO) {
            val now = isoNow()
            val mapping = IdentityMappingEntity(
                deviceCode = deviceCode,
                userId = userId ?: "",
                firstSeen = now,
                lastSeen = now
            )
            db.identityMappingDao().upsert(mapping)
        }
    }

    suspend fun getSession(sessionID: String): SessionEntity? {
       return withContext(Dispatchers.IO)
        {
            db.sessionDao().getSession(sessionID)
        }
    }

    /**
     * A null deviceCode, which is the default, returns every session. Otherwise only that device's
     * sessions are returned. Either way, one event query is issued per session.
     */
    suspend fun getAllLogsGrouped(deviceCode: String? = null): List<SessionLogs> =
        withContext(Dispatchers.IO) {

            // 1. Fetch all sessions, or only those of the given device
            val sessions = if (deviceCode == null) {
                db.sessionDao().getAllSessions()
            } else {
                db.sessionDao().getSessionsForDevice(deviceCode)
            }
            // 2. For each session, fetch all its events
            sessions.map { session ->
                val events = db.eventDao().getEventsForSession(session.sessionId)
                SessionLogs(session, events)
            }
        }

    suspend fun deleteAllData() {

        // Events are cleared first, then sessions. Unlike the other methods, this one does not
        // switch to Dispatchers.IO, so it runs on the caller's dispatcher.
        db.eventDao().clearAllEvents(

        )

        db.sessionDao().clearAllSessions(

        )


    }
}
