/*
 * Bundles a device's configuration into one immutable value, nesting the location, agency and duty
 * post data and their settings.
 */
package com.cyravel.androidtv.ui.responsedata

/**
 * Building, tenant and type fields and the building list are nullable; the token and nested
 * objects are declared non-null.
 */
data class DeviceConfigData (
    val app_token: String,
    val location_data: LocationData,
    val agency_data: AgencyData,
    val dutypost_data: DutyPostData,
    val agency_setting: AgencySetting,
    val location_setting: LocationSetting,
    val building_name: String?,
    val building_id: String?,
    val tanent_id: String?,
    val tanent_name: String?,
    val operation_type: String?,
    val type: String?,
    val sub_type: String?,
    val dutypost_setting: DutyPostSetting,
    val building_data: List<BuildingData>?
)
