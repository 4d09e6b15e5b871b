/*
 * Tests LoginViewModel directly against the local host, with no screen. It covers QR polling and
 * its reset on logout, clearing a login error, and logging the current device's stored sessions.
 */
package com.cyravel.androidtv

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyravel.androidtv.room.entity.SessionEntity
import com.cyravel.androidtv.ui.model.LoginViewModel
import com.cyravel.androidtv.ui.network.LoginRepository
import com.cyravel.androidtv.ui.network.RetrofitClient
import com.cyravel.androidtv.ui.network.UiState
import com.cyravel.androidtv.utils.AppContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class LoginViewModelTest {
    private lateinit var viewModel: LoginViewModel

    @Before
    fun setUp() {
        // Starts the backend before the view model makes any call.
        startHost()
        viewModel = LoginViewModel(LoginRepository(RetrofitClient.apiService))
    }

    @Test
    fun startPolling2ShowsTheQrCodesAndLogoutStopsIt() {
        viewModel.startPolling2("L100", "D10", "1234", ApplicationProvider.getApplicationContext())
        pumpUntil { viewModel.qrData.value is UiState.Success }
        val qr = (viewModel.qrData.value as UiState.Success).data
        // In the backend data, location L100 at duty post D10 has three tenant QR codes.
        assertEquals(3, qr.data!!.tenant_qrcodes!!.size)
        assertEquals(qr, viewModel.lastSuccess)
        viewModel.logout()
        assertEquals(UiState.Loading, viewModel.qrData.value)
        // Polling after the logout shows what the backend answers now, not the earlier success.
        viewModel.startPolling2("L900", "D90", "9999", ApplicationProvider.getApplicationContext())
        // The refusal with error_code 104 arrives as a Success, because getQRImageData wraps every
        // server answer that way.
        pumpUntil { (viewModel.qrData.value as? UiState.Success)?.data?.error_code == 104 }
    }

    @Test
    fun clearErrorBlanksALoginError() {
        viewModel.loginDevice("0000")
        pumpUntil { viewModel.loginStatus.value is UiState.Error }
        viewModel.clearError()
        // clearError keeps the Error state and only blanks its message.
        assertEquals(UiState.Error(""), viewModel.loginStatus.value)
    }

    @Test
    fun fetchAllLogsLogsTheDevicesSessions() {
        // fetchAllLogs reads the sessions of AppContext.deviceCode, so the session below is
        // created for 4321.
        AppContext.deviceCode = "4321"
        runBlocking {
            AppContext.repo!!.createSession(SessionEntity("s9", "4321", null, "2026-01-01T00:00:00.000Z", null, "15", 35, "m", "x", "1.0", "en_US"))
        }
        viewModel.fetchAllLogs()
        pumpUntil { ShadowLog.getLogsForTag("AllLogs").any { it.msg.startsWith("Session: s9, Device: 4321") } }
    }
}
