/*
 * Location QR payload; location_qrcodes, tenant_qrcodes and agency_logo are nullable, so consumers
 * must handle their absence.
 */
package com.cyravel.androidtv.ui.responsedata

data class QrData(
    val location: String,
    val location_id: String,
    val agency_id: String,
    val location_qrcodes: String?,
    val tenant_qrcodes: List<TenantQrCode>?,
    val agency_logo: String?
)
