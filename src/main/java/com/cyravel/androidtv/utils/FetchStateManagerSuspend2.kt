/*
 * Records fetch outcomes for one session as persisted events. Only state changes, failures and the
 * successes just before a failure reach the repository. startSession sets the session and resets
 * to INIT, and until it is called handleFetchResult drops every result. Each result then passes,
 * under a mutex, through a three-state machine (INIT, IDLE, FAILED) that picks which event types
 * to write via persistEventSync. The small success buffer is filled in IDLE, flushed on the first
 * failure, and restarted on recovery.
 */
package com.cyravel.androidtv.utils

import com.cyravel.androidtv.repository.LocalTrackerRepository

import java.util.ArrayDeque
import java.util.UUID

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * preFailureBufferSize caps how many recent successes are kept; zero or a negative value turns
 * buffering off entirely.
 */
class FetchStateManagerSuspend2(
    private val repo: LocalTrackerRepository,
    private val deviceCode: String,
    private val anonymousId: String?,
    private val preFailureBufferSize: Int = 3
) {
    private val mutex = Mutex()
    private var currentSessionId: String? = null
    private var currentUserId: String? = null
    /**
     * INIT means no result has been handled in this session yet; IDLE means the latest result
     * succeeded; FAILED means it failed.
     */
    private var state: State = State.INIT
    /**
     * Holds the oldest success at the head and the newest at the tail; the constructor argument is
     * only an initial capacity, and bufferSuccess enforces the real limit.
     */
    private val successBuffer: ArrayDeque<FetchResult> = ArrayDeque(preFailureBufferSize)

    private enum class State { INIT, IDLE, FAILED }

    /**
     * Also empties the buffer and returns to INIT, so the next result is logged as initial_fetch
     * under the new session.
     */
    fun startSession(sessionId: String, userId: String?) {
        currentSessionId = sessionId
        currentUserId = userId
        // reset
        state = State.INIT
        successBuffer.clear()
    }

    fun onLogin(userId: String) {
        currentUserId = userId
    }

    suspend fun handleFetchResult(result: FetchResult) {
        // A result that arrives before any session is set is discarded without changing state.
        val sessionId = currentSessionId ?: return
        // Holding the mutex across the suspending repository writes keeps events from concurrent
        // callers in order and the buffer consistent.
        mutex.withLock {
            when (state) {
                State.INIT -> {
                    // first fetch: persist event
                    persistEventSync("initial_fetch", result, sessionId)
                    // update state
                    state = if (result.success) State.IDLE else State.FAILED
                    // also buffer if success
                    if (result.success) bufferSuccess(result)
                }

                State.IDLE -> {
                    if (!result.success) {
                        // When a fail occurs, flush the pre-fail buffer of recent successes
                        // Append buffered successes into DB first
                        persistPreFailureBuffer(sessionId)
                        // Written after the buffered successes, so with buffer B,C,D a failure F
                        // yields three pre_failure_success events and then fetch_failure.
                        persistEventSync("fetch_failure", result, sessionId)
                        state = State.FAILED
                        // clear buffer after persisting the buffered successes
                        successBuffer.clear()
                    } else {
                        // success does not get persisted immediately; keep in small ring buffer
                        bufferSuccess(result)
                    }
                }

                State.FAILED -> {
                    if (result.success) {
                        // recovery detected: persist recovery and go to IDLE
                        persistEventSync("fetch_recovery", result, sessionId)
                        state = State.IDLE
                        // The recovery result itself becomes the first entry of the new
                        // pre-failure history.
                        successBuffer.clear()
                        bufferSuccess(result)
                    } else {
                        // repeated failure in FAILED state => persist heartbeat marker
                        persistEventSync("failure_heartbeat", result, sessionId)
                    }
                }
            }
        }
    }

    private fun bufferSuccess(result: FetchResult) {
        if (preFailureBufferSize <= 0) return
        // Evicts the oldest entry when full, so with size 3 and buffer A,B,C, adding D gives
        // B,C,D.
        if (successBuffer.size == preFailureBufferSize) successBuffer.removeFirst()
        successBuffer.addLast(result)
    }

    private suspend fun persistPreFailureBuffer(sessionId: String) {
        // Iterates from oldest to newest, so pre-failure events are written in arrival order.
        for (r in successBuffer) {
            persistEventSync("pre_failure_success", r, sessionId)
        }
    }

    private suspend fun persistEventSync(eventType: String, result: FetchResult, sessionId: String) {
        // A fresh random id for every event, so one result persisted twice gets two distinct ids.
        val eventId = UUID.randomUUID().toString()
        val payload = mutableMapOf<String, Any?>(
            "status" to if (result.success) "success" else "fail",
            "latency_ms" to result.latencyMs
        )
        // Optional fields are added only when non-null; a success with latency 120 and 5 items
        // gives status success, latency_ms 120 and items_count 5, with no status_code or
        // error_message.
        result.itemsCount?.let { payload["items_count"] = it }
        result.statusCode?.let { payload["status_code"] = it }
        result.errorMessage?.let { payload["error_message"] = it }

        // synchronous insert (suspend)
        repo.persistEvent(eventId, sessionId, eventType, payload)
    }
}
