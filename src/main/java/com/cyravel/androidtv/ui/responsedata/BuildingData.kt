/*
 * Groups one building's identity and QR color with its tenants.
 */
package com.cyravel.androidtv.ui.responsedata

data class BuildingData (
    val building_id: String,
    val building_name: String,
    val qr_code_color: String,
    val tenant_data: List<TenantData>,
)
