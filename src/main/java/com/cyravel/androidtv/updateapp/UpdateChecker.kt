/*
 * Fetches update metadata JSON from a URL on the IO dispatcher and compares its app_version with
 * the installed package's version code to build an UpdateCheckResult. Only an error_code of 200
 * leads to a comparison; any other code yields NoUpdate, and anything thrown becomes Error.
 */
package com.cyravel.androidtv.updateapp

import android.content.Context
import android.os.Build
import android.util.Log

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object UpdateChecker {
    suspend fun checkForUpdate(context: Context, updateJsonUrl: String): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            Log.d("SplashScreen", " 1 ")
            // A blank URL returns early, before any network request is made.
            if (updateJsonUrl.isBlank()) return@withContext UpdateCheckResult.NoUpdate
            val json = URL(updateJsonUrl).readText(Charsets.UTF_8)
            val data = JSONObject(json)
            // A missing error_code defaults to -1, which takes the NoUpdate branch below.
            val error_code = data.optInt("error_code", -1)
            Log.d("SplashScreen", " 2 " + json)
            if (error_code == 200) {
                // A missing app_version defaults to 1, so an update is offered only if the
                // installed code is below 1.
                val app_version = data.optInt("app_version", 1)
                val app_info = data.optString("app_version", "")
                val notes = data.optString("notes", "")
                val apkUrl = data.optString("apk_url", "")
                // Without a download URL an update cannot be offered, so this is reported as Error
                // rather than NoUpdate.
                if (apkUrl.isBlank()) return@withContext UpdateCheckResult.Error(message = "Invalid update metadata from server")
                Log.d("SplashScreen", " 3 ")
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // longVersionCode exists only from API 28 (P); older devices fall back to the int
                // versionCode.
                val currentVersionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    packageInfo.versionCode.toLong()
                }
                Log.d("SplashScreen", " 4 "+ currentVersionCode+" ")
                // The comparison is strict: server 13 against installed 12 offers an update, while
                // 12 against 12 gives NoUpdate.
                return@withContext if (app_version > currentVersionCode) {
                    Log.d("SplashScreen", " 6 ")
                    // update available
                    UpdateCheckResult.UpdateAvailable(
                        app_version,
                        "Version : "+app_info,
                        "A new version of the app is available with improvements and new features.  \nWould you like to update now?",
                        apkUrl,
                        true
                    )
                } else {
                    Log.d("SplashScreen", " 5 ")
                    // no update available
                    UpdateCheckResult.NoUpdate
                }
            } else {
                // no update available (error_code is not 200)
                return@withContext UpdateCheckResult.NoUpdate
            }
        } catch (e: Throwable) {
            // Network, JSON parsing and package lookup failures all end here; a null message
            // becomes "Unknown error".
            return@withContext UpdateCheckResult.Error(e.message ?: "Unknown error")
        }
    }

}
