/*
 * Shows a login page where the user enters a four-digit device PIN, and reacts to the loginStatus
 * LiveData of a LoginViewModel that is built here over a Retrofit-backed LoginRepository. When the
 * screen enters composition it clears tracked data in the local tracker repository. On success it
 * writes the device configuration and PIN to preferences, opens a new tracking session, records a
 * screen_view event and navigates to "main". On error it shows the message in red under the
 * button. PinInput filters what the user types and draws the PIN as four boxes.
 */
package com.cyravel.androidtv.ui.screens

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.cyravel.androidtv.R
import com.cyravel.androidtv.repository.LocalTrackerRepository
import com.cyravel.androidtv.room.entity.SessionEntity
import com.cyravel.androidtv.ui.model.LoginViewModel
import com.cyravel.androidtv.ui.network.LoginRepository
import com.cyravel.androidtv.ui.network.RetrofitClient
import com.cyravel.androidtv.ui.network.UiState
import com.cyravel.androidtv.ui.responsedata.DeviceConfigData
import com.cyravel.androidtv.ui.responsedata.LoginResponseData
import com.cyravel.androidtv.ui.theme.HeadingText
import com.cyravel.androidtv.utils.AppContext
import com.cyravel.androidtv.utils.FetchStateManagerSuspend
import com.cyravel.androidtv.utils.PreferenceKey
import com.cyravel.androidtv.utils.PreferenceProvider
import com.cyravel.androidtv.utils.isoNow
import java.util.Locale
import java.util.UUID

/**
 * Button presses flow one way: the PIN goes to viewModel.loginDevice, and the screen only redraws
 * from whatever loginState the view model then emits.
 */
@Composable
fun LoginScreen(navController: NavHostController) {
    // Holds zero to four digits and survives recomposition, but a plain remember is lost if the
    // activity is recreated.
    var pin by remember { mutableStateOf("") }
    val context = LocalContext.current
    // The repository and view model are remembered, not taken from a ViewModel provider, so
    // leaving and re-entering this screen builds new instances with no previous login state.
    val repository = remember { LoginRepository(RetrofitClient.apiService) }
    val viewModel = remember { LoginViewModel(repository) }

    // observeAsState gives null until the LiveData first emits, and null falls into the else
    // branch of the when below.
    val loginState by viewModel.loginStatus.observeAsState()
    val isLoading = loginState is UiState.Loading

    // AppContext.repo must be set before this screen is composed, or the !! throws.
    val repoTrack =  AppContext.repo!!
    // Clear previously tracked data when the login screen is shown
    LaunchedEffect(Unit){
        // With the Unit key this runs once each time the screen enters composition, not on every
        // recomposition.
        repoTrack.deleteAllData()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF6A5ACD),
                        Color(0xFF070272),
                        Color(0xFF1E1E5A)
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(2.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.voco_logo2),
                    contentDescription = "App Logo",
                    modifier = Modifier.size(120.dp)
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text("Welcome to CyraVel", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(5.dp))
                Text("Secure Login", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(5.dp))
                Text(
                    "Enter Your 4-Digit Device PIN",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 16.sp
                )

            }

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(10.dp),
            )
            {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = "Lock Icon",
                        modifier = Modifier.size(40.dp),
                        tint = Color(0xFF1976D2)
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    // The length check repeats the limit that PinInput already enforces, and every
                    // accepted edit also calls clearError on the view model.
                    PinInput(
                        pin = pin,
                        onPinChange = {
                            if (it.length <= 4) {
                                pin = it
                                viewModel.clearError()
                            }
                        }
                    )

                    Spacer(modifier = Modifier.height(32.dp))

                    // The button is enabled only with exactly four digits and no request in
                    // flight, so repeated presses during Loading cannot start a second login.
                    Button(
                        onClick = { viewModel.loginDevice(pin) },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        enabled = pin.length == 4 && !isLoading,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))
                    ) {
                        // During Loading a small white spinner replaces the label inside the
                        // button.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text("Login", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                    }

                    when (loginState) {
                        is UiState.Success -> {
                            // The outer data is the response wrapper and the inner data is the
                            // DeviceConfigData that storeLoginData reads.
                            val successData = (loginState as UiState.Success).data.data
                            storeLoginData(successData, pin, context)
                            // The same random id names the session row and is attached to the
                            // screen_view event below, which ties that event to this session.
                            val sessionId = UUID.randomUUID().toString()
                            CreateNewSession(sessionId,repoTrack,pin)

                            FetchStateManagerSuspend.FetchResult(
                                success = true,
                                latencyMs = 0,
                                statusCode = (loginState as UiState.Success).data.error_code,
                                errorMessage = "Login Success ($pin)"
                            )
                            // This starts when the Success branch enters composition, so the event
                            // is persisted before navigation begins.
                            LaunchedEffect(Unit) {
                                // The key is the screen being left and the value is the screen
                                // being opened.
                                val data = mutableMapOf("Login Screen" to "Home Screen")
                                repoTrack.persistEvent(UUID.randomUUID().toString(), sessionId, "screen_view", data)
                                // popUpTo with inclusive removes "login" from the back stack, so
                                // Back from "main" does not return here.
                                navController.navigate("main") {
                                    popUpTo("login") { inclusive = true }
                                }
                            }

                        }
                        is UiState.Error -> {

                            // An explicit cast is needed because loginState is a delegated
                            // property, which Kotlin cannot smart-cast after the is check.
                            val error = loginState as UiState.Error
                            Text(error.message, modifier = Modifier.padding(top = 8.dp), color = Color.Red)
                            FetchStateManagerSuspend.FetchResult(
                                success = false,
                                latencyMs = 0,
                                errorMessage = error.message
                            )

                        }
                        else -> Unit
                    }
                }
            }

        }
    }
}


/**
 * Draws nothing and only runs one coroutine. It stores a SessionEntity in the repository, then
 * publishes the id to AppContext.currentSessionId and to preferences, and finally starts the
 * session on the shared fetch state manager.
 */
@Composable
fun CreateNewSession(id: String, repo: LocalTrackerRepository, pin:String
){
    val context = LocalContext.current

        // The Unit key means the effect runs once while this composable stays in composition, even
        // if a later recomposition passes a different id.
        LaunchedEffect(Unit){
            // The PIN serves as both user id and device code, and endTs stays null while the session
            // is open.
            val entity = SessionEntity(
                sessionId = id,
                userId = pin,
                deviceCode = pin,
                startTs = isoNow(),
                endTs = null,
                osVersion = Build.VERSION.RELEASE,
                sdkInt = Build.VERSION.SDK_INT,
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                appVersion = "21.0.0",
                locale = Locale.getDefault().toString()
            )
            repo.createSession(entity)
            // The id becomes visible in memory and in preferences only after createSession
            // returns, so code that reads it finds a stored row.
            AppContext.currentSessionId = id
            PreferenceProvider(context).saveCurrentSessionId(id)
            // AppContext.fetchStateManager must be initialised by this point, or the !! throws
            // inside the coroutine.
            val fetchStateManager = AppContext.fetchStateManager!!

            // The session is started with this id and null as the second argument.
            fetchStateManager.startSession(id, null)
            Log.d("AllLogs", "CreateNewSession: 111")

        }

}

/**
 * The caller owns the value: this field never changes pin itself and only passes candidate text to
 * onPinChange.
 */
@Composable
fun PinInput(pin: String, onPinChange: (String) -> Unit) {
    BasicTextField(
        value = pin,
        onValueChange = {
            if (it.length <= 4 && it.all { c -> c.isDigit() }) onPinChange(it)
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each of the four boxes shows the character at its index, or an empty string past
                // the end. For pin "57" the boxes read "5", "7", "", "", and only the first two
                // get the HeadingText border while the others stay gray.
                repeat(4) { index ->
                    val number = pin.getOrNull(index)?.toString() ?: ""
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .border(
                                width = 2.dp,
                                color = if (number.isEmpty()) Color.Gray else HeadingText,
                                shape = RoundedCornerShape(8.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = number,
                            style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }
        }
    )
}

/**
 * Writes the login result into preferences through PreferenceProvider, one key per value. Optional
 * fields fall back to fixed defaults, so every key is written on each successful login.
 */
private fun storeLoginData(deviceData: DeviceConfigData, devicePin: String, context: Context) {
    val prefsHelper = PreferenceProvider(context)

    prefsHelper.storeDeviceData(PreferenceKey.DEVICE_DATA, deviceData)
    // PinInput admits only digits, so toInt gets a numeric string, but leading zeros are lost:
    // "0042" is stored here as 42, while DEVICE_CODE keeps "0042".
    prefsHelper.setIntValue(devicePin.toInt(),PreferenceKey.LOGIN_PIN)
     prefsHelper.setStringValue(devicePin,PreferenceKey.DEVICE_CODE)
    prefsHelper.setStringValue(devicePin,PreferenceKey.DEVICE_ACTIVATION_CODE)
     // The login flag is written after the PIN and codes above, in the same call.
     prefsHelper.setBooleanValue(true, PreferenceKey.LOGIN_STATUS)
    prefsHelper.setStringValue(deviceData.app_token,PreferenceKey.DEVICE_APP_TOKEN)
    prefsHelper.setStringValue(deviceData.agency_data.agency_id,PreferenceKey.DEVICE_AGENCY_ID)
    prefsHelper.setStringValue(deviceData.agency_data.company_name,PreferenceKey.DEVICE_AGENCY_NAME)
    prefsHelper.setStringValue(deviceData.location_data.location_id,PreferenceKey.DEVICE_LOCATION_ID)
    prefsHelper.setStringValue(deviceData.location_data.location,PreferenceKey.DEVICE_LOCATION_NAME)
    prefsHelper.setStringValue(deviceData.dutypost_data.dutypost_id,PreferenceKey.DEVICE_DUTY_POST_ID)
    prefsHelper.setStringValue(deviceData.dutypost_data.dutypost_name,PreferenceKey.DEVICE_DUTY_POST_NAME)
    // A null type or sub_type is stored as "9", and the tenant and building fields below fall back
    // to an empty string.
    prefsHelper.setStringValue(deviceData.type?: "9",PreferenceKey.DEVICE_TYPE)
    prefsHelper.setStringValue(deviceData.sub_type?:"9",PreferenceKey.DEVICE_SUB_TYPE)
    prefsHelper.setStringValue(deviceData.tanent_id?:"",PreferenceKey.DEVICE_TENANT_ID)
    prefsHelper.setStringValue(deviceData.tanent_name?:"",PreferenceKey.DEVICE_TENANT_NAME)
    prefsHelper.setStringValue(deviceData.building_id?:"",PreferenceKey.DEVICE_BUILDING_ID)
    prefsHelper.setStringValue(deviceData.building_name?:"",PreferenceKey.DEVICE_BUILDING_NAME)

    // A null operation_type is stored as "QR Display".
    prefsHelper.setStringValue(deviceData.operation_type?:"QR Display",PreferenceKey.DEVICE_OPERATION_TYPE)


}
