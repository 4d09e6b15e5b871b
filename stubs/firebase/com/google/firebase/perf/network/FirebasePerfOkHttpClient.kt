// Stand-in for Firebase Performance's OkHttp wrapper, which no registry here serves: it runs the
// call for real and logs its URL, status and time instead of reporting a network trace.
package com.google.firebase.perf.network

import android.util.Log
import okhttp3.Call
import okhttp3.Response

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun execute(call: Call): Response {
        val start = System.nanoTime()
        val response = call.execute()
        Log.d("FirebasePerf", "${call.request().url} -> ${response.code} in ${(System.nanoTime() - start) / 1_000_000} ms")
        return response
    }
}
