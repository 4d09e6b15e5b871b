/*
 * Declares the backend's two form-encoded POST calls and builds one shared Retrofit client whose
 * Gson converter turns each JSON answer into the declared response class.
 */
package com.cyravel.androidtv.ui.network

import com.cyravel.androidtv.ui.responsedata.LoginResponseData
import com.cyravel.androidtv.ui.responsedata.QrResponse
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {
    /**
     * The POST paths are relative and resolve against BASE_URL, which Retrofit requires to end in
     * a slash.
     */
    @FormUrlEncoded
    @POST("api/device_login")
    suspend fun loginDevice(@Field("device_code") code: String): LoginResponseData

    @FormUrlEncoded
    @POST("api/get_qr_codes")
    suspend fun getQRImageData(
        @Field("location_id") locationId: String,
        @Field("dutypost_id") dutyPostId: String,
        @Field("device_code") code: String
    ): QrResponse
}

object RetrofitClient {
    /**
     * The backend's base URL, set by the JVM system property api.base.url. The update check URL is
     * built from it too.
     */
    val BASE_URL: String =
        System.getProperty("api.base.url") ?: "https://updates.example/api/pre_appointed/tablet_apis/"

    /**
     * The client is built on first use, so api.base.url must be set before RetrofitClient is first
     * touched.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
