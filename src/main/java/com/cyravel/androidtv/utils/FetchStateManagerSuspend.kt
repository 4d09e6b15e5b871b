/*
 * Records fetch results as tracker events only when they change the fetch state. The first result
 * after a session starts is logged as an initial fetch, and later results are logged only when
 * they flip between success and failure. Results that arrive before startSession are dropped. The
 * state check, the event write and the state update all run under one mutex.
 */
package com.cyravel.androidtv.utils

import android.util.Log
import com.cyravel.androidtv.repository.LocalTrackerRepository
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Suspend-based FetchStateManager. Provide a mutex to serialize state transitions.
 */
class FetchStateManagerSuspend(
    private val repo: LocalTrackerRepository,
    private val deviceCode: String,   // required
    private val anonymousId: String?  // optional
) {
    /**
     * Holds the check-persist-update sequence so two concurrent results cannot both record the
     * same transition.
     */
    private val mutex = Mutex()

    private enum class State { INIT, SUCCESS, FAILURE }

    data class FetchResult(
        val success: Boolean,
        val latencyMs: Long,
        val itemsCount: Int? = null,
        val statusCode: Int? = null,
        val errorMessage: String? = null
    )

    private var currentSessionId: String? = null
    private var currentUserId: String? = null
    private var state = State.INIT

    fun startSession(sessionId: String, userId: String?) {
        currentSessionId = sessionId
        currentUserId = userId
        // Resetting to INIT makes the next result in the new session persist initial_fetch,
        // whatever the previous state was.
        state = State.INIT
    }

    fun onLogin(userId: String) {
        currentUserId = userId
    }

    suspend fun handleFetchResult(result: FetchResult) {
        val sid = currentSessionId ?: return
        Log.d("persistEvent"," 22 " +sid)
        mutex.withLock {
            // Example: the results success, success, fail, fail, success persist initial_fetch,
            // fetch_failure and fetch_recovery only.
            when (state) {
                State.INIT -> {
                    // The state changes only after the write returns, so if persisting throws, the
                    // next result retries the same transition.
                    persistEventSync("initial_fetch", result, sid)
                    state = if (result.success) State.SUCCESS else State.FAILURE
                }
                State.SUCCESS -> {
                    if (!result.success) {
                        persistEventSync("fetch_failure", result, sid)
                        state = State.FAILURE
                    }
                }
                State.FAILURE -> {
                    if (result.success) {
                        persistEventSync("fetch_recovery", result, sid)
                        state = State.SUCCESS
                    }
                }
            }
        }
    }

    private suspend fun persistEventSync(eventType: String, result: FetchResult, sessionId: String) {
        val id = UUID.randomUUID().toString()
        val payload = mutableMapOf<String, Any?>(
            "status" to if (result.success) "success" else "fail",
            "latency_ms" to result.latencyMs
        )
        // Optional fields are added only when non-null, so missing values are left out of the
        // payload.
        result.itemsCount?.let { payload["items_count"] = it }
        result.statusCode?.let { payload["status_code"] = it }
        result.errorMessage?.let { payload["error_message"] = it }
        repo.persistEvent(id, sessionId, eventType, payload)
    }
}
