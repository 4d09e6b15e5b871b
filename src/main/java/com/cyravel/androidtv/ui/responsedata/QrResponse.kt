/*
 * Reply envelope for QR data; unlike LoginResponseData, data may be null.
 */
package com.cyravel.androidtv.ui.responsedata

data class QrResponse(
    val error_code: Int,
    val response_code: String,
    val message: String,
    val data: QrData?
)
