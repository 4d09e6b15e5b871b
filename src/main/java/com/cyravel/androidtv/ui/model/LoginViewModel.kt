/*
 * Runs a TV device's login and QR-code screen. loginDevice pushes Loading and then the
 * repository's result or an error message into loginStatus, while the polling methods fetch QR
 * data every 10 seconds into the qrData StateFlow. Both polling methods share pollingJob, so
 * starting either one cancels the loop already running, and logout or onCleared stops it. A
 * response counts as a success only when it is a UiState.Success with error_code 105; once one has
 * arrived, later failures leave the last good QR data in place. startPolling also reports each
 * fetch to the fetch-state manager when one is set, logs stored sessions and schedules a session
 * upload on every cycle.
 */
package com.cyravel.androidtv.ui.model

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cyravel.androidtv.analytics.SessionUploadWorker
import com.cyravel.androidtv.ui.network.LoginRepository
import com.cyravel.androidtv.ui.network.UiState
import com.cyravel.androidtv.ui.responsedata.LoginResponseData
import com.cyravel.androidtv.ui.responsedata.QrResponse
import com.cyravel.androidtv.utils.AppContext
import com.cyravel.androidtv.utils.FetchStateManagerSuspend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LoginViewModel constructor(
    private val repository: LoginRepository, ) : ViewModel() {
    /**
     * The single active polling loop; each start method cancels it before storing its own, so a
     * new start replaces the loop instead of adding one.
     */
    private var pollingJob: Job? = null
    /**
     * Holds the most recent response with error_code 105. It is written by the polling loops and
     * cleared by logout.
     */
    var lastSuccess: QrResponse? = null
        private set

    private val _loginStatus = MutableLiveData<UiState<LoginResponseData>>()
    val loginStatus: LiveData<UiState<LoginResponseData>> = _loginStatus

    /**
     * Starts in Loading, the same state logout restores, so observers see loading until the first
     * poll result arrives.
     */
    private val _qrData =
        MutableStateFlow<UiState<QrResponse>>(UiState.Loading)
    val qrData: StateFlow<UiState<QrResponse>> = _qrData


    /**
     * Each call launches an independent coroutine with no cancellation of earlier ones, so with
     * overlapping calls whichever finishes last sets loginStatus.
     */
    fun loginDevice(code: String) {
        viewModelScope.launch {
            _loginStatus.value = UiState.Loading
            try {
                val result = repository.loginDevice(code)
                _loginStatus.value = result
            } catch (e: Exception) {
                // Exception messages may be null, so a fixed fallback text is used in that case.
                _loginStatus.value =
                    UiState.Error(e.message ?: "Something went wrong, please try again")
            }
        }
    }

    /**
     * Acts only when the current state is Error and replaces it with an Error carrying an empty
     * message, so the state type stays Error but the text is gone.
     */
    fun clearError() {
        if (_loginStatus.value is UiState.Error) {
            _loginStatus.value = UiState.Error("")
        }
    }

    /**
     * Uses the same cancel-then-loop pattern and 105 rule as startPolling, but only updates qrData
     * and lastSuccess, without the log dump, manager reporting or upload scheduling.
     */
    fun startPolling2(
        locationId: String,
        dutyPostId: String,
        code: String,
        context: Context
    ) {
        // Cancel previous job if running
        pollingJob?.cancel()

        // Start new polling
        pollingJob = viewModelScope.launch {
            while (isActive) {

                try {
                    // The clock starts inside the try, so the measured time covers only the
                    // repository call.
                    val startTime = System.currentTimeMillis()

                    // Fetch API result
                    val result = repository.getQRImageData(locationId, dutyPostId, code)
                    val responseTime = System.currentTimeMillis() - startTime

                    // Handle the result
                    if (result is UiState.Success && result.data.error_code == 105) {
                        lastSuccess = result.data
                        _qrData.value = result
                        FetchStateManagerSuspend.FetchResult(
                            success = true,
                            latencyMs = responseTime,
                            itemsCount = result.data.data?.tenant_qrcodes?.size,
                            statusCode = result.data.error_code,
                            errorMessage = "Successful"
                        )
                    } else {
                        // Before any 105 has been seen, failures are shown; after one, they are
                        // dropped so the last QR codes stay visible.
                        if (lastSuccess == null)
                            _qrData.value = result
                        if (result is UiState.Success) {
                            FetchStateManagerSuspend.FetchResult(
                                success = false,
                                latencyMs = responseTime,
                                statusCode = result.data.error_code,
                                errorMessage = result.data.message
                            )
                        }
                    }

                } catch (e: Exception) {
                    // Catching inside the loop keeps one failed fetch from ending polling.
                    e.printStackTrace()

                    if (lastSuccess == null)
                        _qrData.value = UiState.Error("Network error: ${e.localizedMessage}")
                }

                // delay is a suspension point that checks cancellation, so a cancelled pollingJob
                // ends here even if the catch above swallowed a cancellation thrown during the
                // fetch.
                delay(10_000) // Poll every 10s
            }
        }
    }


    /**
     * Stops polling, forgets the last success and puts qrData back to its initial Loading state.
     */
    fun logout() {
        pollingJob?.cancel()
        pollingJob = null
        // Clearing this matters because a non-null value would make the next polling run hide
        // errors until a new 105 arrived.
        lastSuccess = null
        _qrData.value = UiState.Loading
    }

    override fun onCleared() {
        super.onCleared()
        pollingJob?.cancel()
    }


    fun startPolling(locationId: String, dutyPostId: String, code: String, context: Context) {
        // Cancel previous job if running
        pollingJob?.cancel()

        pollingJob = viewModelScope.launch {
            while (isActive) {
                // polling call & UI handling
                fetchAllLogs()

                // The start time is taken before the try so the catch block can also report
                // elapsed time. For example, a throw after 1 200 ms reports latencyMs = 1200.
                val startTime = System.currentTimeMillis()
                try {
                    val result = repository.getQRImageData(locationId, dutyPostId, code)
                    val responseTime = System.currentTimeMillis() - startTime

                    if (result is UiState.Success && result.data.error_code == 105) {
                        lastSuccess = result.data
                        _qrData.value = result
                    } else if (lastSuccess == null) {
                        _qrData.value = result
                    }

                    // With no manager set, nothing is reported for this cycle.
                    AppContext.fetchStateManager?.let { manager ->
                        val fetchResult =
                            if (result is UiState.Success) {
                                // Mirrors the 105 rule above; for example, error_code 200 yields
                                // success = false with the server's message.
                                val ok = result.data.error_code == 105
                                FetchStateManagerSuspend.FetchResult(
                                    success = ok,
                                    latencyMs = responseTime,
                                    itemsCount = result.data.data?.tenant_qrcodes?.size,
                                    statusCode = result.data.error_code,
                                    errorMessage = if (ok) "Successful" else result.data.message
                                )
                            } else if (result is UiState.Error) {
                                FetchStateManagerSuspend.FetchResult(
                                    success = false,
                                    latencyMs = responseTime,
                                    errorMessage = result.message
                                )
                            } else { // Loading or unknown
                                // Covers a repository that returns Loading or another state,
                                // recorded as a failure with a fixed marker text.
                                FetchStateManagerSuspend.FetchResult(
                                    success = false,
                                    latencyMs = responseTime,
                                    errorMessage = "unknown_state"
                                )
                            }

                        // Reporting runs in a separate IO coroutine so a slow manager does not
                        // delay the loop, and the Throwable catch keeps its errors from escaping
                        // as an uncaught exception in viewModelScope.
                        viewModelScope.launch(Dispatchers.IO) {
                            try {
                                manager.handleFetchResult(fetchResult)
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Same rule as the success path: a network error is shown only while no 105
                    // response has been kept.
                    if (lastSuccess == null)
                        _qrData.value = UiState.Error("Network error: ${e.localizedMessage}")

                    // Also notify manager about fetch exception
                    val responseTime = System.currentTimeMillis() - startTime
                    AppContext.fetchStateManager?.let { manager ->
                        val fetchResult = FetchStateManagerSuspend.FetchResult(
                            success = false,
                            latencyMs = responseTime,
                            errorMessage = e.localizedMessage
                        )
                        viewModelScope.launch(Dispatchers.IO) {
                            try {
                                manager.handleFetchResult(fetchResult)
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }
                    }
                }

                // KEEP with the unique name "session_upload" drops the new request while earlier
                // work under that name is unfinished, so enqueuing every 10 seconds does not pile
                // up uploads.
                val workRequest = OneTimeWorkRequest.Builder(SessionUploadWorker::class.java).build()
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "session_upload",
                    ExistingWorkPolicy.KEEP,
                    workRequest
                )
                delay(10_000)
            }
        }
    }

    fun fetchAllLogs() {
        viewModelScope.launch {
            // Returns without logging when no repository has been set on AppContext.
            val repo = AppContext.repo ?: return@launch
            val logs = repo.getAllLogsGrouped(AppContext.deviceCode)
            logs.forEach { sessionWithEvents ->
                val session = sessionWithEvents.session
                val events = sessionWithEvents.events
                // Writes one line per session to the "AllLogs" tag, followed by an indented line
                // for each of that session's events.
                Log.d(
                    "AllLogs",
                    "Session: ${session.sessionId}, Device: ${session.deviceCode}, started: ${session.startTs}, osVersion: ${session.osVersion},sdkInt: ${session.sdkInt}, manufacturer:${session.manufacturer}"
                )
                events.forEach { event ->
                    Log.d("AllLogs", "  - ${event.eventType} @ ${event.eventTs} -> ${event.propsJson}")
                }
            }
        }
    }
}
