package com.cyravel.androidtv.analytics

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Simple NavigationTracker
 * - Tracks sessions, screen opens, navigation transitions, and user actions
 * - Sends events via AnalyticsDirect.logEvent(context, eventName, params)
 */
object NavigationTracker {
    private const val TAG = "NavigationTracker"

    private val sessionIdRef = AtomicReference<String?>(null)

    /**
     * Start a new app session.
     */
    fun startSession() {
        // Replaces any current id, so calling it twice starts a new session without an endSession
        // in between.
        sessionIdRef.set(UUID.randomUUID().toString())
        Log.d(TAG, "session started: ${sessionIdRef.get()}")
    }

    /**
     * End the current app session.
     */
    fun endSession() {
        sessionIdRef.set(null)
        Log.d(TAG, "session ended")
    }

    private fun MutableMap<String, Any?>.addSession() {
        // Omitted when no session is active. Because it runs last, it overrides any session_id in
        // extra.
        sessionIdRef.get()?.let { this["session_id"] = it }
    }

    /**
     * Track opening a screen. Optionally supply screenClass (shown in analytics).
     */
    fun trackScreenOpen(context: Context, screenName: String, screenClass: String = "Compose") {
        // Logs two events per open: screen_view and screen_open.
        AnalyticsDirect.logScreen(context, screenName, screenClass)
        val params = mutableMapOf<String, Any?>(
            "screen" to screenName,
            "ts" to System.currentTimeMillis()
        )
        params.addSession()
        AnalyticsDirect.logEvent(context, "screen_open", params)
    }

    /**
     * Track a navigation from one screen to another.
     * `extra` may contain additional params.
     */
    fun trackNavigate(context: Context, fromScreen: String, toScreen: String, extra: Map<String, Any?> = emptyMap()) {
        val params = mutableMapOf<String, Any?>(
            "from" to fromScreen,
            "to" to toScreen,
            "ts" to System.currentTimeMillis()
        )
        // extra may override from, to and ts.
        params.putAll(extra)
        params.addSession()
        AnalyticsDirect.logEvent(context, "navigate", params)
    }

    /**
     * Track a user action (click, selection, etc.)
     */
    fun trackAction(context: Context, actionName: String, extra: Map<String, Any?> = emptyMap()) {
        val params = mutableMapOf<String, Any?>(
            "action" to actionName,
            "ts" to System.currentTimeMillis()
        )
        params.putAll(extra)
        params.addSession()
        AnalyticsDirect.logEvent(context, "user_action", params)
    }
}
