/*
 * Sends analytics events to Firebase Analytics from a process-wide singleton that caches a device
 * id and a user id in atomic references. The setters fill those caches, and logEvent reads them on
 * each call to tag the event bundle on a background IO coroutine. logScreen goes through logEvent
 * as a screen_view event. SDK calls are wrapped so that errors are logged as warnings instead of
 * reaching the caller.
 */
package com.cyravel.androidtv.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Firebase Analytics integration
 */
object AnalyticsDirect {
    // Keep single source of truth for shared identifiers used by all analytics operations.
    private val deviceIdRef = AtomicReference<String?>(null)
    /**
     * While this is null, logEvent tags events with user_id "anonymous".
     */
    private val userIdRef = AtomicReference<String?>(null)

    // Configuration
    private const val TAG = "AnalyticsDirect"
    /**
     * Only logEvent checks this flag, which also covers logScreen; setUserIdOnSdk and
     * setUserProperty run even when it is false.
     */
    var enabled = true

    fun setDeviceId(deviceId: String?) {
        deviceIdRef.set(deviceId)
        Log.d(TAG, "setDeviceId: ${deviceId ?: "null"}")
    }

    /**
     * Updates only the local cache used to tag events; the Firebase SDK user id is left unchanged,
     * which setUserIdOnSdk handles instead.
     */
    fun setUserId(userId: String?) {
        userIdRef.set(userId)
        Log.d(TAG, "setUserId cached: ${userId ?: "null"}")
    }

    /**
     * Set user id on the Firebase SDK and cache it locally.
     */
    fun setUserIdOnSdk(context: Context, userId: String?) {
        try {
            analytics(context).setUserId(userId)
            // The cache is updated only after the SDK call succeeds, so on failure the old cached
            // id stays.
            userIdRef.set(userId)
            Log.d(TAG, "setUserIdOnSdk: ${userId ?: "null"}")
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to set user id on Firebase SDK: ${e.message}")
        }
    }

    fun setUserProperty(context: Context, key: String, value: String?) {
        try {
            // A null value is skipped, not sent to clear the property.
            if (value != null) {
                analytics(context).setUserProperty(key, value)
                Log.d(TAG, "setUserProperty: $key = $value")
            } else {
                Log.d(TAG, "Skipping setUserProperty for null value: $key")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to set user property $key: ${e.message}")
        }
    }
    
    /**
     * Get Firebase Analytics instance
     */
    private fun analytics(context: Context): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(context.applicationContext)
    }


    fun logEvent(context: Context, eventName: String, params: Map<String, Any?> = emptyMap()) {
        if (!enabled) return

        // Each call starts a new coroutine that nothing awaits or cancels; the ids are read when
        // it runs, so an id set right after this call may or may not be attached.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val bundle = Bundle()
                // Infer bundle types automatically
                params.forEach { (key, value) ->
                    if (value == null) return@forEach
                    // Any other type falls back to toString, so a list of 1 and 2 is sent as "[1,
                    // 2]".
                    when (value) {
                        is String -> bundle.putString(key, value)
                        is Int -> bundle.putInt(key, value)
                        is Long -> bundle.putLong(key, value)
                        is Double -> bundle.putDouble(key, value)
                        is Float -> bundle.putFloat(key, value)
                        is Boolean -> bundle.putBoolean(key, value)
                        else -> bundle.putString(key, value.toString())
                    }
                }

                // Attach identifiers unless the caller already supplied them.
                if (!bundle.containsKey("device_id")) {
                    deviceIdRef.get()?.let { bundle.putString("device_id", it) }
                }
                // A user_id from the caller wins; a null one was skipped above, so the cached id
                // or "anonymous" is used.
                if (!bundle.containsKey("user_id")) {
                    bundle.putString("user_id", userIdRef.get() ?: "anonymous")
                }

                analytics(context).logEvent(eventName, bundle)
                Log.d(TAG, "Logged analytics event: $eventName; params=${bundle.keySet()}")
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to log analytics event $eventName: ${e.message}")
            }
        }
    }

    /**
     * Log a screen view event
     */
    fun logScreen(context: Context, screenName: String, screenClass: String = "Compose") {
        logEvent(context, "screen_view", mapOf(
            "screen_name" to screenName,
            "screen_class" to screenClass
        ))
    }
}
