/*
 * Wraps one private SharedPreferences file with typed getters and setters, Gson storage for
 * DeviceConfigData, and helpers for the session id and a lazily created anonymous id. The setters
 * share a single Editor created at construction. apply puts changes in memory at once and writes
 * them to disk asynchronously, while clear uses commit and blocks until the write finishes.
 */
package com.cyravel.androidtv.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.google.gson.Gson
import com.cyravel.androidtv.ui.responsedata.DeviceConfigData

import java.util.UUID

class PreferenceProvider(context: Context) {

    private val appContext = context.applicationContext
    private val file = "com.mi.VocoPass.utils"
    private var sharedPreferences: SharedPreferences =
        appContext.getSharedPreferences(file, Context.MODE_PRIVATE)
    /**
     * Every setter reuses this one editor, so edits left pending by any setter go out with the
     * next apply or commit.
     */
    private val editor = sharedPreferences.edit()

    fun clear() {
        editor.clear()
        editor.commit()
    }

    fun setStringValue(stringData: String, key: String) {
        editor.putString(key, stringData)
        editor.apply()
    }

    fun getStringValue(key: String): String? {
        // A missing key yields the string "0" rather than null, so callers cannot tell it apart
        // from a stored "0".
        return sharedPreferences.getString(key, "0")
    }

    fun setIntValue(intData: Int, key: String) {
        editor.putInt(key, intData)
        editor.apply()
    }

    fun getIntValue(key: String): Int {
        return sharedPreferences.getInt(key, 0)
    }

    fun setBooleanValue(booleanData: Boolean, key: String) {
        editor.putBoolean(key, booleanData)
        editor.apply()
    }

    fun getBooleanValue(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

    fun storeDeviceData(key: String, deviceData: DeviceConfigData) {
        val gson = Gson()
        editor.putString(key, gson.toJson(deviceData)).apply()
    }

    fun getDeviceData(key: String): DeviceConfigData? {
        // Unlike getStringValue, a missing key gives null here, which becomes a null
        // DeviceConfigData.
        val json = sharedPreferences.getString(key, null)
        return if (json != null) {
            Gson().fromJson(json, DeviceConfigData::class.java)
        } else {
            null
        }
    }

    fun saveCurrentSessionId(sessionId: String?) {
        // Passing null removes the session key, after which getSavedSessionId returns null.
        editor.putString(PreferenceKey.KEY_SESSION, sessionId).apply()
    }

    fun getSavedSessionId(): String? {
        return sharedPreferences.getString(PreferenceKey.KEY_SESSION, null)
    }

    fun getOrCreateAnonId(): String {
        var anon = sharedPreferences.getString(PreferenceKey.KEY_ANON, null)
        // The first call generates a random UUID and stores it; later calls return the stored
        // value, so the id stays stable until clear removes it.
        if (anon == null) {
            anon = UUID.randomUUID().toString()
            sharedPreferences.edit {
                putString(
                    PreferenceKey.KEY_ANON,
                    anon
                )
            }
        }
        return anon
    }
}
