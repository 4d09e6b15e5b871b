/*
 * Draws the body of an update prompt: a header with an icon, the version label and a close button,
 * a numbered list of release notes, download progress and any error, and the action buttons. All
 * state sits in MutableState holders passed in by the caller. Clicks here change those shared
 * flags, and the caller watches them to react. The update button sets the flags and then launches
 * downloadAndPrepareInstall in the given scope. Its callbacks write the progress, store the
 * finished APK Uri and raise showInstallDialog, or clear the flags and store an error. Close and
 * Later hide the dialog and move on through navigateNext, except that close on a required update
 * finishes the activity task instead.
 */
package com.cyravel.androidtv.ui.screens

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cyravel.androidtv.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content of the update prompt dialog.
internal class UpdatePromptDialogContent(
    private val versionName: String,
    private val context: Context,
    private val isRequired: Boolean,
    private val navController: NavHostController,
    private val isDownloading: MutableState<Boolean>,
    private val showingDialog: MutableState<Boolean>,
    private val notes: String,
    private val progressPercent: MutableIntState,
    private val errorMsg: MutableState<String?>,
    private val scope: CoroutineScope,
    private val apkUrl: String,
    private val downloadStarted: MutableState<Boolean>,
    private val apkUriForInstall: MutableState<Uri?>,
    private val showInstallDialog: MutableState<Boolean>
) {
    /**
     * Operator invoke lets the caller write content(columnScope). Reading the MutableState values
     * here, during composition, makes the card recompose whenever the download flags, progress or
     * error change.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(110.dp)
                    .background(
                        brush = Brush.horizontalGradient(
                            listOf(
                                Color(0xFFFFE082),
                                Color(0xFFFFD54F)
                            )
                        ),
                        shape = RoundedCornerShape(
                            topStart = 18.dp,
                            topEnd = 18.dp,
                            bottomStart = 0.dp,
                            bottomEnd = 0.dp
                        )
                    )
            ) {
                // The drawable is drawn with Color.Unspecified, so its own colours show and the
                // icon is not tinted.
                Icon(
                    painter = painterResource(R.drawable.stat_sys_install),
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.TopCenter)
                        .offset(y = 12.dp),
                    tint = Color.Unspecified
                )
                Text(
                    text = versionName,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 12.dp, end = 12.dp),
                    color = Color(0xFFD32F2F)
                )

                // A safe cast, so activity is null when context is not an Activity. In that case a
                // required update's close button only hides the dialog.
                val activity = context as? Activity

                // Close does nothing while a download is running. An optional update hides the
                // dialog and navigates onward. A required update calls finishAffinity, which ends
                // this activity and the ones below it in the task that share its affinity.
                IconButton(
                    onClick = {
                        if (!isDownloading.value) {
                            showingDialog.value = false
                            if (!isRequired) {
                                navigateNext(navController, context)
                            } else {
                                activity?.finishAffinity()
                            }
                        }
                    },
                    modifier = Modifier
                        .size(36.dp)
                        .align(Alignment.TopStart)
                        .padding(start = 8.dp, top = 8.dp)
                ) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
                }
            }
            Spacer(Modifier.height(12.dp))
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
                Text(text = "About update", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // Blank and whitespace-only lines are dropped before numbering. For example, "Fix
                // A\n\n  \nFix B" gives items 1 and 2, not 1 and 4.
                val noteLines = notes.lines().filter { it.isNotBlank() }
                Column {
                    noteLines.forEachIndexed { idx, line ->
                        Row(
                            modifier = Modifier.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The number sits in a fixed 28dp column, and the note text takes the
                            // remaining weight. This keeps wrapped note lines aligned with each
                            // other rather than with the number.
                            Text(
                                text = "${idx + 1}.",
                                modifier = Modifier.width(28.dp)
                            )
                            Text(
                                text = line.trim(),
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
                // The progress block shows only while isDownloading is true. It is hidden after a
                // successful onDone, and after a failure through onError or a false result.
                if (isDownloading.value) {
                    Spacer(Modifier.height(12.dp))
                    // The progress lambda turns the percent into a fraction and clamps it. For
                    // example, 45 becomes 0.45, -1 becomes 0, and 130 becomes 1.
                    LinearProgressIndicator(
                        progress = {
                            (progressPercent.intValue / 100f).coerceIn(0f, 1f)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(6.dp))
                    )
                    Spacer(Modifier.height(8.dp))
                    // A negative percent shows the preparing text instead of a number. The click
                    // sets the percent to 0, so the preparing text appears only if onProgress
                    // later reports a negative value.
                    Text(
                        if (progressPercent.intValue >= 0) {
                            "Downloading: ${progressPercent.intValue}%"
                        } else "Preparing download…"
                    )
                }
                val err = errorMsg.value
                if (err != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(text = err, color = MaterialTheme.colorScheme.error)
                }
            }
            Spacer(Modifier.height(8.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Button(
                    onClick = {
                        if (!isDownloading.value && !downloadStarted.value) {
                            // The flags are set before launching, so the next recomposition
                            // already shows "Downloading…" and the progress bar. The old error
                            // text is also cleared.
                            downloadStarted.value = true
                            isDownloading.value = true
                            progressPercent.intValue = 0
                            errorMsg.value = null
                            // The coroutine runs in the caller's scope. If that scope is
                            // cancelled, so is the download.
                            scope.launch {
                                val ok = downloadAndPrepareInstall(
                                    context = context,
                                    apkUrl = apkUrl,
                                    onProgress = { p -> progressPercent.intValue = p },
                                    onDone = { uri ->
                                        if (uri != null) {
                                            // Only a non-null Uri is stored. Setting
                                            // showInstallDialog hands the install step over to the
                                            // caller, which watches that flag and
                                            // apkUriForInstall.
                                            apkUriForInstall.value = uri
                                            isDownloading.value = false
                                            showInstallDialog.value = true
                                        }
                                    },
                                    onError = { msg ->
                                        isDownloading.value = false
                                        downloadStarted.value = false
                                        errorMsg.value = msg
                                    }
                                )
                                // A false result also clears both flags, even if onError was never
                                // called, so the button does not stay stuck. Any message already
                                // set by onError stays on screen.
                                if (!ok) {
                                    isDownloading.value = false
                                    downloadStarted.value = false
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935))
                ) {
                    // The label follows isDownloading alone. After a successful download it
                    // returns to "Update now", but downloadStarted keeps it inactive.
                    Text(if (isDownloading.value) "Downloading…" else "Update now")
                }
                // Only optional updates get a Later button. Required updates show a notice
                // instead, which leaves close, and so finishAffinity, as the only way out.
                if (!isRequired) {
                    Spacer(Modifier.height(10.dp))
                    TextButton(
                        onClick = {
                            if (!isDownloading.value) {
                                showingDialog.value = false
                                navigateNext(navController, context)
                            }
                        },
                        modifier = Modifier
                            .height(36.dp)
                            .padding(horizontal = 4.dp)
                    ) {
                        Text("Later")
                    }
                } else {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "This update is required to continue using the app.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
