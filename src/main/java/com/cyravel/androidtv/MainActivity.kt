/*
 * Hosts the Compose UI and, while the activity is started, listens for broadcasts about an update
 * download. onCreate hands the screen to MyApp, which routes between the splash, login and main
 * screens and opens on splash. updateReceiver is registered in onStart and unregistered in onStop,
 * so broadcasts are only handled between those two calls. Progress broadcasts are turned into a
 * percentage, and completion broadcasts are checked against DownloadManager's success status; all
 * results are only logged.
 */
package com.cyravel.androidtv

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.cyravel.androidtv.ui.screens.LoginScreen
import com.cyravel.androidtv.ui.screens.MainScreen
import com.cyravel.androidtv.ui.screens.SplashScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MyApp()
        }
    }

    /**
     * Kept as a field so that the same instance registered in onStart is the one removed in
     * onStop.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {
                "com.example.app.UPDATE_DOWNLOAD_STARTED" -> {
                    val id = intent.getLongExtra("download_id", -1)
                    Log.d("TAG", "onReceive: Start")

                }

                "com.example.app.UPDATE_DOWNLOAD_PROGRESS" -> {
                    val id = intent.getLongExtra("download_id", -1)
                    val downloaded = intent.getLongExtra("bytes_so_far", 0)
                    val total = intent.getLongExtra("total_bytes", -1)

                    // Integer percentage, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25; a
                    // missing or zero total yields -1 instead of dividing by zero.
                    val progress = if (total > 0) ((downloaded * 100) / total).toInt() else -1

                    Log.d("TAG", "onReceive: "+progress)

                }

                "com.example.app.UPDATE_DOWNLOAD_COMPLETED" -> {
                    val id = intent.getLongExtra("download_id", -1)
                    val status = intent.getIntExtra("status", -1)
                    val reason = intent.getIntExtra("reason", 0)
                    Log.d("TAG", "onReceive: "+status)
                    // Any other status, such as failure or the -1 default, is only logged as a
                    // number.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        Log.d("TAG", "onReceive: Success")
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction("com.example.app.UPDATE_DOWNLOAD_STARTED")
            addAction("com.example.app.UPDATE_DOWNLOAD_PROGRESS")
            addAction("com.example.app.UPDATE_DOWNLOAD_COMPLETED")
        }

        // From API 33, a receiver registered at runtime must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(updateReceiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()
        // Must stay paired with the registration in onStart, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(updateReceiver)
    }
}

@Composable
fun MyApp() {
    val navController = rememberNavController()
        // The route strings here must match the ones the screens pass to navigate, or navigation
        // fails at runtime.
        NavHost(navController = navController, startDestination = "splash") {

        composable("splash") { SplashScreen(navController) }

        composable("login") { LoginScreen(navController) }

        composable("main") { MainScreen(navController) }
    }
}
