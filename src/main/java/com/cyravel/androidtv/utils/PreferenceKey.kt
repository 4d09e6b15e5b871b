/*
 * Holds the shared string keys for values stored through PreferenceProvider, so writers and
 * readers use the same names. Most values are lowercase snake case, but DEVICE_GUARD_ID,
 * DEVICE_OPERATION_TYPE and DEVICE_ACTIVATION_CODE equal their constant names. Changing any value
 * orphans data already saved under the old key.
 */
package com.cyravel.androidtv.utils

object PreferenceKey {
    const val DEVICE_CODE = "device_code"
    const val DEVICE_DATA = "device_data"
    const val DEVICE_TENANT_NAME = "device_tenant_name"
    const val DEVICE_BUILDING_NAME = "device_building_name"
    const val DEVICE_LOCATION_NAME = "device_location_name"
    const val DEVICE_TENANT_ID = "device_tenant_id"
    const val DEVICE_BUILDING_ID = "device_building_id"
    const val DEVICE_LOCATION_ID = "device_location_id"
    const val DEVICE_AGENCY_ID = "device_agency_id"
    const val DEVICE_DUTY_POST_ID = "device_duty_post_id"
    const val DEVICE_AGENCY_NAME = "device_agency_name"
    const val DEVICE_DUTY_POST_NAME = "device_duty_post_name"
    const val DEVICE_GUARD_ID = "DEVICE_GUARD_ID"
    const val DEVICE_OPERATION_TYPE = "DEVICE_OPERATION_TYPE"
    const val DEVICE_TYPE = "device_type"
    const val DEVICE_SUB_TYPE = "device_sub_type"
    const val DEVICE_ACTIVATION_CODE = "DEVICE_ACTIVATION_CODE"
    const val DEVICE_APP_TOKEN = "device_app_token"
    const val LOGIN_STATUS = "login_status"
    /**
     * KEY_SESSION and KEY_ANON are used directly by PreferenceProvider's session id and anonymous
     * id methods.
     */
    const val KEY_SESSION = "current_session"
    const val KEY_ANON = "anon_id"
    const val LOGIN_PIN = "device_login_pin_for_validation"
}
