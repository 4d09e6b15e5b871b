package com.cyravel.androidtv.ui.network

import com.cyravel.androidtv.ui.responsedata.LoginResponseData
import com.cyravel.androidtv.ui.responsedata.QrResponse
import java.io.IOException
import retrofit2.HttpException

class LoginRepository(private val apiService: ApiService) {

    /**
     * Only error_code 200 logs the device in. A refused PIN comes back as Error with the server's
     * message.
     */
    suspend fun loginDevice(code: String): UiState<LoginResponseData> {
        val response = apiService.loginDevice(code)
        return if (response.error_code == 200) UiState.Success(response) else UiState.Error(response.message)
    }

    /**
     * Any answer of the server is a Success, whatever its error_code; a failed call is an Error.
     */
    suspend fun getQRImageData(locationId: String, dutyPostId: String, code: String): UiState<QrResponse> =
        try {
            UiState.Success(apiService.getQRImageData(locationId, dutyPostId, code))
        } catch (e: IOException) {
            UiState.Error("Network error: ${e.message}")
        } catch (e: HttpException) {
            UiState.Error("HTTP ${e.code()}")
        }
}
