/*
 * Runs once per process before any activity and wires up shared state. It publishes itself through
 * instance, gives analytics the stored device id, starts a navigation session and turns on
 * Firebase crash and performance collection. It then builds the tracker repository and fetch
 * manager and stores them, with the device code and anonymous id, in AppContext. Last, it restores
 * any saved session id and restarts that session on the fetch manager. Code that reads AppContext
 * or instance depends on this having finished.
 */
package com.cyravel.androidtv

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.ktx.performance
import com.cyravel.androidtv.analytics.AnalyticsDirect
import com.cyravel.androidtv.analytics.NavigationTracker
import com.cyravel.androidtv.repository.LocalTrackerRepository
import com.cyravel.androidtv.utils.AppContext
import com.cyravel.androidtv.utils.FetchStateManagerSuspend
import com.cyravel.androidtv.utils.PreferenceKey
import com.cyravel.androidtv.utils.PreferenceProvider

class MyApplication : Application() {

    lateinit var prefProvider: PreferenceProvider
    lateinit var repo: LocalTrackerRepository
    lateinit var fetchStateManager: FetchStateManagerSuspend


    companion object {
        /**
         * Readable from anywhere but only assignable here; reading it before onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApplication private set
    }

    override fun onCreate() {
        super.onCreate()

        instance = this

        prefProvider = PreferenceProvider(this)

        val deviceId = PreferenceProvider(this).getStringValue(PreferenceKey.DEVICE_CODE)
        AnalyticsDirect.setDeviceId(deviceId)
        NavigationTracker.startSession()

        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        Firebase.performance.isPerformanceCollectionEnabled = true;

        // create repo & fetch manager once
        val repo = LocalTrackerRepository(applicationContext)
        // Falls back to "0000" when no device code has been stored yet.
        val deviceCode = PreferenceProvider(applicationContext).getStringValue(PreferenceKey.DEVICE_CODE) ?: "0000"
        val anonId =PreferenceProvider(applicationContext).getOrCreateAnonId()

        val fetchManager = FetchStateManagerSuspend(repo, deviceCode, anonId)

        // store in AppContext
        AppContext.repo = repo
        AppContext.deviceCode = deviceCode
        AppContext.anonId = anonId
        AppContext.fetchStateManager = fetchManager

        // restore current session
        val savedSessionId = PreferenceProvider(applicationContext).getSavedSessionId()
        AppContext.currentSessionId = savedSessionId
        // A session is resumed only when an id was saved; with none, currentSessionId stays null
        // and no session starts.
        savedSessionId?.let { fetchManager.startSession(it, null) }
    }
}
