/*
 * Tests PreferenceProvider's defaults, typed values, the device data object stored and read back,
 * the saved session id and the anonymous id. It also checks that clear drops them.
 */
package com.cyravel.androidtv

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.androidtv.ui.responsedata.DeviceConfigData
import com.cyravel.androidtv.utils.PreferenceProvider
import com.cyravel.backend.Backend
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PreferenceProviderTest {
    private val prefs = PreferenceProvider(ApplicationProvider.getApplicationContext())

    @Test
    fun valuesDeviceDataAndSessionIdAreStoredUntilCleared() {
        // Unset keys read as "0" for strings and 0 for ints.
        assertEquals("0", prefs.getStringValue("device_code"))
        assertEquals(0, prefs.getIntValue("pin"))
        prefs.setStringValue("1234", "device_code")
        prefs.setIntValue(42, "pin")
        prefs.setBooleanValue(true, "login_status")
        // Device 1234 is taken from the backend's data, so a full DeviceConfigData is stored.
        val device = Gson().fromJson(Backend.data.getAsJsonObject("devices")["1234"], DeviceConfigData::class.java)
        prefs.storeDeviceData("device_data", device)
        prefs.saveCurrentSessionId("s1")
        assertEquals("1234", prefs.getStringValue("device_code"))
        assertEquals(42, prefs.getIntValue("pin"))
        assertEquals(device, prefs.getDeviceData("device_data"))
        assertEquals("s1", prefs.getSavedSessionId())
        // Saving null makes the session id read back as null.
        prefs.saveCurrentSessionId(null)
        assertNull(prefs.getSavedSessionId())
        prefs.clear()
        assertFalse(prefs.getBooleanValue("login_status"))
        assertNull(prefs.getDeviceData("device_data"))
    }

    @Test
    fun anonIdIsKeptUntilClear() {
        val anon = prefs.getOrCreateAnonId()
        // A second provider over the same context returns the same id, so the id is kept in
        // storage, not only in this instance.
        assertEquals(anon, PreferenceProvider(ApplicationProvider.getApplicationContext()).getOrCreateAnonId())
        prefs.clear()
        // After clear, a new id is created.
        assertNotEquals(anon, prefs.getOrCreateAnonId())
    }
}
