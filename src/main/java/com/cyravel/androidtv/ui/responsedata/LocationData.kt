/*
 * Immutable location record with its visitor settings; all thirteen fields are non-null, and
 * visiting_hours, visitor_pass_valid_upto and weekoffs stay raw Strings for callers to parse.
 */
package com.cyravel.androidtv.ui.responsedata

data class LocationData(
    val location: String,
    val location_id: String,
    val agency_id: String,
    val Status: String,
    val dutypost: String,
    val visitor_approval_required: Int
    , val visitor_request_link_expires_in: String
    , val visitor_verification_required: Int
    , val visitor_module: Int
    , val visiting_hours: String
    , val visitor_pass_valid_upto: String
    , val weekoffs: String
    , val visiting_charges_refundable: Int
)
