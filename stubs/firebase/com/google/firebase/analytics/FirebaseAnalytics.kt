// Stand-in for Firebase Analytics, which no registry here serves: each call is logged with its
// parameters under the tag FirebaseAnalytics instead of being sent to Google.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun setUserId(id: String?) {
        Log.d(TAG, "setUserId: $id")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.d(TAG, "setUserProperty: $name = $value")
    }

    fun logEvent(name: String, params: Bundle?) {
        val text = params?.keySet()?.sorted()?.joinToString { "$it=${params.get(it)}" }
        Log.d(TAG, "logEvent: $name {$text}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
