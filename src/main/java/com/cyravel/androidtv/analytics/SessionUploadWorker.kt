/*
 * Uploads locally stored analytics events to the Firebase Realtime Database as a background
 * WorkManager job. Up to 1000 unsynced events are loaded, grouped by session, and each group is
 * turned into one map with session metadata, parsed event props and a summary. That map is written
 * under sessions/<sessionId>, and only after the write succeeds are that group's events marked
 * synced. Any thrown error ends the run with a retry, so groups not yet marked are picked up by
 * the next attempt.
 */
package com.cyravel.androidtv.analytics

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.cyravel.androidtv.repository.LocalTrackerRepository
import com.cyravel.androidtv.room.entity.EventEntity
import com.cyravel.androidtv.room.entity.SessionEntity
import com.cyravel.androidtv.utils.AppContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class SessionUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * The shared repository is used when AppContext has one, otherwise a new one is built from
     * this worker's context.
     */
    private val repo = AppContext.repo ?: LocalTrackerRepository(applicationContext)
    private val gson = Gson()

    override suspend fun doWork(): Result {
        return try {
            Log.d("SessionUploadWorker", "Starting upload worker…")

            // 1) Load unsynced events
            val unsynced = repo.getUnsyncedEvents(limit = 1000)
            Log.d("SessionUploadWorker", "Loaded ${unsynced.size} unsynced events")
            // With nothing to upload the run ends as success, so WorkManager does not schedule a
            // retry.
            if (unsynced.isEmpty()) return Result.success()

            // 2) Group by sessionId
            val bySession = unsynced.groupBy { it.sessionId }
            Log.d("SessionUploadWorker", "Grouped into ${bySession.size} sessions")

            for ((sessionId, events) in bySession) {
                Log.d("SessionUploadWorker", "Uploading session $sessionId with ${events.size} events")

                // 3) Load SessionEntity
                val deviceCode = AppContext.deviceCode ?: ""
                // When no device code is set, the device lookup runs with an empty string. If the
                // session is not in that device's list, it is looked up by id.
                val session = repo.getSessionsForDevice(deviceCode).find { it.sessionId == sessionId }
                   ?: repo.getSession(sessionId) // force direct lookup

                // A missing session does not stop the upload: its events are still sent, with
                // every metadata field null.
                if (session == null) {
                    Log.w("SessionUploadWorker", "⚠️ No SessionEntity found for $sessionId, skipping metadata")
                }

                // 4) Convert to Firebase map
                val payload = sessionEntityToMap(session, events)
                Log.d("SessionUploadWorker", "Payload: ${gson.toJson(payload)}")

                // 5) Write to Firebase
                val ref = FirebaseDatabase.getInstance(
                ) .getReference("sessions").child(sessionId)

                // This suspends until Firebase confirms the write, so events are marked synced
                // only once the data is stored. If the write fails, the events stay unsynced and
                // are sent again on retry.
                setValueAwait(ref, payload)
                Log.d("SessionUploadWorker", "✅ Uploaded session $sessionId")

                // 6) Mark events as synced
                repo.markEventsSynced(events.map { it.eventId })
                Log.d("SessionUploadWorker", "Marked ${events.size} events as synced")
            }

            Log.d("SessionUploadWorker", "All sessions uploaded successfully")
            Result.success()
        } catch (t: Throwable) {
            Log.e("SessionUploadWorker", "❌ Upload failed: ${t.message}", t)
            Result.retry()
        }
    }

    /**
     * Build the full payload.
     * - Convert events' propsJson into actual JSON objects (props)
     * - Use session metadata (fallback to nulls if not found)
     * - Include summary and uploaded_at
     */
    private fun sessionEntityToMap(
        session: SessionEntity?,
        events: List<EventEntity>
    ): Map<String, Any?> {
        val eventsWithJsonProps = events.map { e ->
            // parse props JSON string
            val propsMap: Map<String, Any?> = try {
                // Props that cannot be read as a JSON object are kept under "raw" as the original
                // string instead of being dropped.
                gson.fromJson(e.propsJson, Map::class.java) as Map<String, Any?>
            } catch (_: Exception) {
                // If parsing fails, fall back to raw string to avoid losing data
                mapOf("raw" to e.propsJson)
            }

            mapOf(
                "event_id" to e.eventId,
                "event_type" to e.eventType,
                "event_ts" to e.eventTs,
                "props" to propsMap
            )
        }

        val summary = mapOf(
            "events_count" to eventsWithJsonProps.size,
            "failures" to events.count { e ->
                e.eventType.contains("fail", ignoreCase = true) ||
                        ((try {
                            gson.fromJson(e.propsJson, Map::class.java) as Map<String, Any?>
                        } catch (_: Exception) {
                            emptyMap<String, Any?>()
                        })["status"] == "fail")
            },
            "first_event_ts" to events.minByOrNull { it.eventTs }?.eventTs,
            "last_event_ts"  to events.maxByOrNull { it.eventTs }?.eventTs
        )

        return mapOf(
            "session" to mapOf(
                "sessionId"       to session?.sessionId,
                "deviceCode"      to session?.deviceCode,
                "userId"          to session?.userId,
                "startTs"         to session?.startTs,
                "endTs"           to session?.endTs,
                "osVersion"       to session?.osVersion,
                "sdkInt"          to session?.sdkInt,
                "manufacturer"    to session?.manufacturer,
                "model"           to session?.model,
                "appVersion"      to session?.appVersion,
                "locale"          to session?.locale
            ),
            "events" to eventsWithJsonProps,
            "summary" to summary,
            "uploaded_at" to isoNow()
        )
    }

    private suspend fun setValueAwait(ref: com.google.firebase.database.DatabaseReference, value: Any?) {
        // Turns the Firebase task callbacks into a suspend call. The isActive checks stop a resume
        // after cancellation, and cancelling does not abort a write already sent.
        suspendCancellableCoroutine<Unit> { cont ->
            ref.setValue(value)
                .addOnSuccessListener { if (cont.isActive) cont.resume(Unit) }
                .addOnFailureListener { e -> if (cont.isActive) cont.resumeWithException(e) }
            cont.invokeOnCancellation { /* no-op */ }
        }
    }

    private fun isoNow(): String {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads. The literal Z is correct because the zone is set to UTC below.
        val fmt = java.text.SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US
        )
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return fmt.format(java.util.Date())
    }
}
