/*
 * Login reply envelope whose DeviceConfigData payload is declared non-null.
 */
package com.cyravel.androidtv.ui.responsedata

data class LoginResponseData(
    val error_code: Int,
    val response_code: String,
    val message: String,
    val data : DeviceConfigData
)
