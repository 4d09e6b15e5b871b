/*
 * Runs app startup. The splash composable animates the logo, asks UpdateChecker whether a newer
 * build exists, and then either calls navigateNext or opens an update prompt. The prompt downloads
 * the APK through downloadApkFileWithTimingLogs in a coroutine tied to its own composition. Once a
 * Uri comes back, it swaps itself for an install dialog. That dialog tries a direct ACTION_VIEW
 * install intent, then the unknown-sources settings screen through an activity-result launcher,
 * then a last forced installer intent. Each successful install launch and each skipped or failed
 * check ends in navigateNext, which reads the stored login flag and replaces the splash
 * destination with main or login.
 */
package com.cyravel.androidtv.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.net.toUri
import androidx.navigation.NavHostController
import com.cyravel.androidtv.R
import com.cyravel.androidtv.analytics.NavigationTracker
import com.cyravel.androidtv.ui.network.RetrofitClient
import com.cyravel.androidtv.updateapp.UpdateCheckResult
import com.cyravel.androidtv.updateapp.UpdateChecker
import com.cyravel.androidtv.utils.AppContext
import com.cyravel.androidtv.utils.PreferenceKey
import com.cyravel.androidtv.utils.PreferenceProvider
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Shows the splash and runs the update check once, when it first enters composition. The check's
 * result decides whether the screen leaves at once or stays up under the update prompt.
 * updateJsonUrl defaults to the API base URL plus the update-status path, so callers normally pass
 * only the nav controller.
 */
@Composable
fun SplashScreen(
    navController: NavHostController,
    updateJsonUrl: String = RetrofitClient.BASE_URL + "api/check_app_update_status"
) {
    val context = LocalContext.current
    // These Animatables start at 0, so the logo grows from nothing and the spinner fades in. Plain
    // remember keeps them across recompositions but not across configuration changes.
    val scale = remember { Animatable(0f) }
    val alpha = remember { Animatable(0f) }
    val progressAlpha = remember { Animatable(0f) }

    // loader visibility state (controls spinner)
    val showLoader = remember { mutableStateOf(true) }

    // Repository and fetch state manager must already be initialised
    val repo = AppContext.repo!!
    val fetchStateManager = AppContext.fetchStateManager!!
    // The Unit key makes the screen-open event fire once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        NavigationTracker.trackScreenOpen(
            context,
            "SplashScreen"
        )
    }

    // Dialog state for update prompt
    var showUpdatePrompt by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps the prompt fields across configuration changes. They are written
    // together in the UpdateAvailable branch and read only while showUpdatePrompt is true.
    var promptVersion by rememberSaveable { mutableStateOf("") }
    var promptNotes by rememberSaveable { mutableStateOf("") }
    var promptApkUrl by rememberSaveable { mutableStateOf("") }
    var promptIsRequired by rememberSaveable { mutableStateOf(false) }

    // Start animations + update check
    LaunchedEffect(Unit) {
        // Each animateTo suspends until its animation ends, so these run one after another: 600
        // ms, then 400 ms, then 400 ms. The update check therefore starts about 1.4 s after the
        // effect begins.
        scale.animateTo(1f, tween(600))
        alpha.animateTo(1f, tween(400))
        // make progress visible too
        progressAlpha.animateTo(1f, tween(400))

        // The check runs in the same effect, after the animations. NoUpdate and Error both hide
        // the spinner and leave the splash, so a failed check does not hold up startup.
        when (val result = UpdateChecker.checkForUpdate(context, updateJsonUrl)) {
            is UpdateCheckResult.NoUpdate -> {
                // No update — stop loader and navigate to next screen
                showLoader.value = false
                navigateNext(navController, context)
            }
            is UpdateCheckResult.UpdateAvailable -> {
                // Show update dialog — stop the loader so user sees UI
                promptVersion = result.versionName
                promptNotes = result.notes
                promptApkUrl = result.apkUrl
                // `isCompulsory` may be null; treat null as false
                promptIsRequired = result.isCompulsory ?: false
                // The fields are assigned before the flag, so the dialog's first composition
                // already sees the version, notes, URL and compulsory setting.
                showUpdatePrompt = true
                showLoader.value = false
            }
            is UpdateCheckResult.Error -> {
                // On error — stop loader and proceed normally
                showLoader.value = false
                navigateNext(navController, context)
            }
        }
    }

    // UI
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF3F2B96),
                        Color(0xFF070272)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.drawable.voco_logo2),
                contentDescription = "logo",
                modifier = Modifier
                    .size(120.dp)
                    .graphicsLayer {
                        // Reading scale.value inside the graphicsLayer lambda means each animation
                        // frame updates only the layer's draw properties instead of recomposing
                        // the Image.
                        scaleX = scale.value
                        scaleY = scale.value
                    }
            )

            Spacer(Modifier.height(16.dp))
            Text("Northwind Partners", color = Color.White)
            Spacer(Modifier.height(8.dp))
            Text("Making Meetings Smarter", color = Color.White.copy(alpha = 0.8f))

            Spacer(Modifier.height(24.dp))

            // show loader while we're checking updates — only if showLoader == true
            if (showLoader.value) {
                // When showLoader turns false, the indicator leaves composition at once rather
                // than fading out.
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(40.dp)
                        .alpha(progressAlpha.value),
                    color = Color.White
                )
            }
        }
    }

    // Show update prompt with async download, progress and install
    if (showUpdatePrompt) {
        // The dialog receives the navController so that its Cancel path and its install paths can
        // leave the splash themselves. SplashScreen does not navigate once an update is available.
        UpdatePromptDialog(
            context = context,
            versionName = promptVersion,
            notes = promptNotes,
            apkUrl = promptApkUrl,
            isRequired = promptIsRequired,
            navController = navController
        )
    }
}

/**
 * Handles the update in two phases: a card with Cancel and Update Now, and then, after the
 * download returns a Uri, InstallApkDialog. The download runs in rememberCoroutineScope, so it is
 * cancelled if this composable leaves composition. All state here uses plain remember and starts
 * over if the dialog is composed afresh.
 */
@Composable
fun UpdatePromptDialog(
    context: Context,
    versionName: String,
    notes: String,
    apkUrl: String,
    isRequired: Boolean,
    navController: NavHostController
) {
    val scope = rememberCoroutineScope()
    var showDialog by remember { mutableStateOf(true) }
    var isDownloading by remember { mutableStateOf(false) }
    // downloadStarted stays true after a success and is reset only on failure. A completed
    // download can't be started again, while a failed one can be retried in the compulsory case,
    // where the card stays open.
    var downloadStarted by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableIntStateOf(0) }
    var apkUri by remember { mutableStateOf<Uri?>(null) }
    var downloadComplete by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    if (showDialog) {
        // If update is compulsory, consume back press and require user action
        if (isRequired) {
            // The handler is registered only while the card is shown and the update is compulsory.
            // Once the install dialog replaces the card, this handler no longer consumes back
            // presses.
            BackHandler(enabled = true) {
                // intentionally do nothing (compulsory update -> cannot go back)
            }
        }

        // With an empty onDismissRequest, outside taps and back presses never close the card, in
        // either mode. For optional updates, the Cancel button is the only way out before a
        // download starts.
        Dialog(onDismissRequest = { /* dismiss requests are ignored */ }) {
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .wrapContentHeight(),
                shape = RoundedCornerShape(14.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text(
                        text = "🚀 Update Available",
                        style = MaterialTheme.typography.titleLarge,
                        color = Color(0xFF333333)
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Version: $versionName",
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = notes,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFF606060)
                    )
                    Spacer(Modifier.height(24.dp))

                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Cancel is hidden while a download runs, so the user cannot navigate away
                        // mid-transfer. For compulsory updates the button is shown, but its click
                        // does nothing.
                        if (!isDownloading) {
                            TextButton(
                                onClick = {
                                    // Disable user dismiss / back when compulsory
                                    if (!isRequired) {
                                        showDialog = false
                                        navigateNext(navController, context)
                                    }
                                }
                            ) {
                                Text(
                                    if (isRequired) "Cancel not allowed" else "Cancel",
                                    color = if (isRequired) Color.Gray else MaterialTheme.colorScheme.error
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Button(
                            onClick = {
                                // Start download if not already started and not currently downloading
                                if (!downloadStarted && !isDownloading) {
                                    // Both flags are set synchronously in the click handler,
                                    // before the coroutine starts. A second tap therefore finds
                                    // them set and does nothing, and enabled = !isDownloading also
                                    // disables the button.
                                    isDownloading = true
                                    downloadStarted = true
                                    scope.launch {
                                        // wrap entire download flow in try/catch to catch any unexpected exceptions
                                        try {
                                            // The current-millisecond timestamp gives each attempt
                                            // its own file name, so a retry after a failure uses a
                                            // different name from the earlier attempt.
                                            val filename = "app_update_${System.currentTimeMillis()}.apk"

                                            // call the suspend downloader
                                            val downloadedUri = downloadApkFileWithTimingLogs(
                                                context = context,
                                                apkUrl = apkUrl,
                                                filename = filename,
                                                onProgress = { pct ->
                                                    scope.launch { downloadProgress = pct }
                                                }
                                            )

                                            // Setting apkUri and downloadComplete triggers the
                                            // block at the end of this function, which hides the
                                            // card and composes InstallApkDialog.
                                            apkUri = downloadedUri
                                            downloadComplete = true

                                        } catch (e: Exception) {
                                            // Log error and show message
                                            Timber.e("Download failed: %s", e.message)
                                            // For a compulsory update, the error text shows under
                                            // the buttons and the card stays, so the user can tap
                                            // Update Now again. For an optional update, the dialog
                                            // closes and startup continues to main or login.
                                            errorMessage = "Download failed: ${e.message}"
                                            downloadStarted = false
                                            // navigate to main/login if not compulsory
                                            if (!isRequired) {
                                                showDialog = false
                                                navigateNext(navController, context)
                                            }
                                        } finally {
                                            // finally runs on success, failure and cancellation
                                            // alike. It re-enables the button and brings Cancel
                                            // back.
                                            isDownloading = false
                                        }
                                    }
                                }
                            },
                            enabled = !isDownloading
                        ) {
                            if (isDownloading) {
                                CircularProgressIndicator(
                                    strokeWidth = 2.dp,
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("Downloading...")
                            } else {
                                Text("Update Now")
                            }
                        }
                    }

                    // Show error message if any
                    errorMessage?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // If we have a downloaded APK, show "continue installing" dialog that user must confirm
    if (downloadComplete && apkUri != null) {
        // hide the update dialog and show install-continue dialog
        showDialog = false
        // Show install continuation dialog (non-cancelable)
        InstallApkDialog(
            apkUri = apkUri!!,
            isRequired = isRequired,
            context = context,
            navController = navController
        )
    }
}

/**
 * Shows a non-cancelable dialog with one Install now button that tries up to three ways to open
 * the system package installer, in order. installerLaunchedOnce keeps the return-from-settings
 * callback from starting the installer twice in one attempt.
 */
@Composable
fun InstallApkDialog(
    apkUri: Uri,
    isRequired: Boolean,
    context: Context,
    navController: NavHostController
) {
    val scope = rememberCoroutineScope()
    val waitingForPermission = remember { mutableStateOf(false) }
    val showingError = remember { mutableStateOf<String?>(null) }
    val installerLaunchedOnce = remember { mutableStateOf(false) }

    // PackageManager.canRequestPackageInstalls reports whether the user has allowed this app to
    // install packages. It is checked both in the click handler and in the activity-result
    // callback.
    val pm = context.packageManager

    // Launcher that launches the global (Activity-result) installer after settings
    val installLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        // Returned from settings, no longer waiting for permission
        waitingForPermission.value = false

        // Only launch the install intent here if not already launched once
        if (pm.canRequestPackageInstalls() && !installerLaunchedOnce.value) {
            // Marking the flag before launching means a repeated settings result won't start
            // another installer. The flag stays set until the next Install now click clears it.
            installerLaunchedOnce.value = true
            scope.launch {
                launchInstallFromSettings(context, apkUri, showingError)
            }
        } else if (!pm.canRequestPackageInstalls()) {
            // If the user comes back without granting the permission, this message appears in the
            // dialog and Install now can be pressed again.
            showingError.value = "Please allow installs from this source to proceed"
        }
    }

    Dialog(onDismissRequest = { /* non-cancelable by default */ }) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(14.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
        ) {
            Column(Modifier.padding(20.dp)) {
                Text("Install required", style = MaterialTheme.typography.titleLarge, color = Color(0xFF333333))
                Spacer(Modifier.height(8.dp))
                Text(
                    "The update file has been downloaded. Follow the authorization prompts to install the update.",
                    style = MaterialTheme.typography.bodyMedium
                )
                if (showingError.value != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(showingError.value ?: "", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(16.dp))

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // The click clears the error and guard state, then tries the strategies in
                    // order. Each successful strategy returns or navigates, so later steps run
                    // only when the earlier ones fail.
                    TextButton(onClick = {
                        waitingForPermission.value = false
                        installerLaunchedOnce.value = false // Reset in case user changes their mind
                        showingError.value = null

                        // 1) Try launching via global installer (activity-result)
                        val launched = try {
                            // launchInstallerModern already catches failures from startActivity.
                            // This outer catch maps anything else it throws to false, so the
                            // fallbacks still run.
                            launchInstallerModern(context, apkUri)
                        } catch (e: Throwable) {
                            Timber.w("launchInstallerModern failed: ${e.message}")
                            false
                        }

                        if (launched) {
                            // Navigation happens right after startActivity returns, without
                            // waiting for the installer's outcome. The splash destination is
                            // popped while the installer is in front.
                            navigateNext(navController, context)
                            return@TextButton
                        }

                        // 2) If no permission to install from unknown sources, open settings via launcher after registering intent
                        if (!pm.canRequestPackageInstalls()) {
                            try {
                                val settingsIntent =
                                    Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                                        // The package: URI opens the settings page for this app's
                                        // own entry rather than the general list.
                                        data = "package:${context.packageName}".toUri()
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                // The flag is set before launching, and the launcher callback
                                // clears it when the user returns.
                                waitingForPermission.value = true
                                installLauncher.launch(settingsIntent)
                                // Returning here leaves the dialog up. The flow continues in the
                                // launcher callback after the user comes back from settings.
                                return@TextButton
                            } catch (e: Exception) {
                                Timber.w("Failed to open settings: ${e.message}")
                            }
                        }

                        // 3) Final fallback: force-open global installer
                        try {
                            // The flag is set before startActivity, so a later settings callback
                            // in this attempt won't start a second installer. Unlike
                            // launchInstallerModern, this intent also adds CLEAR_TOP.
                            installerLaunchedOnce.value = true
                            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(apkUri, "application/vnd.android.package-archive")
                                addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                )
                            }
                            context.startActivity(installIntent)
                            navigateNext(navController, context)
                        } catch (e: Exception) {
                            // If even this intent can't start, no navigation happens. The dialog
                            // stays open with instructions for a manual install.
                            showingError.value = "Unable to open installer. Please open Files and install APK manually."
                            Timber.e(e, "All installer launch attempts failed")
                        }
                    }) {
                        Text("Install now", color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

/**
 * Returns true when startActivity did not throw, which says nothing about whether the installation
 * finished. The grant to the app's own package is tried first and its failure ignored, since the
 * intent's read flag separately passes read access to the receiving activity.
 */
private fun launchInstallerModern(context: Context, apkUri: Uri): Boolean {
    try {
        context.grantUriPermission(context.packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (_: Exception) { /* ignore */ }

    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return try {
        context.startActivity(intent)
        true
    } catch (t: Throwable) {
        Log.e("Installer", "launch failed: ${t.message}", t)
        false
    }
}

/**
 * Called once the unknown-sources permission is granted: starts the package installer for the APK,
 * or puts the reason it could not into showingError.
 */
fun launchInstallFromSettings(context: Context, apkUri: Uri, showingError: MutableState<String?>) {
    // Uses the same error text as the final fallback in InstallApkDialog, so the user sees one
    // message whichever path failed.
    if (!launchInstallerModern(context, apkUri)) {
        showingError.value = "Unable to open installer. Please open Files and install APK manually."
    }
}

/**
 * Picks the destination after the splash from the stored login flag. Any throwable while reading
 * preferences counts as logged out, so the user is sent to login instead of the app crashing.
 */
fun navigateNext(navController: NavHostController, context: Context) {
    val isLoggedIn = try {
        PreferenceProvider(context).getBooleanValue(PreferenceKey.LOGIN_STATUS)
    } catch (t: Throwable) {
        false
    }

    // Each branch logs a tracking event and then navigates. popUpTo("splash") with inclusive =
    // true removes the splash from the back stack, so pressing back on main or login does not
    // return to it.
    if (isLoggedIn) {
        NavigationTracker.trackNavigate(
            context,
            "SplashScreen",
            "MainScreen",
            mapOf("user_id" to "sku_123")
        )
        navController.navigate("main") {
            popUpTo("splash") { inclusive = true }
        }
    } else {
        NavigationTracker.trackNavigate(
            context,
            "SplashScreen",
            "LoginScreen",
            mapOf("product_id" to "sku_123")
        )

        navController.navigate("login") {
            popUpTo("splash") { inclusive = true }
        }
    }
}
