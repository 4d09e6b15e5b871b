/*
 * Holds one location's settings as an immutable value, with every setting kept as a non-null
 * String, so numbers, amounts, intervals, flags and email lists all have to be parsed by whoever
 * reads them.
 */
package com.cyravel.androidtv.ui.responsedata

/**
 * The constructor has no default values, so all 40 properties must be given. Being a data class,
 * equality, hashCode, copy and toString cover every property, so two settings differing in any one
 * field are unequal.
 */
data class LocationSetting(
    val id: String,
    val agency_id: String,
    val location_id: String,
    val line_no: String,
    val inserted_on: String,
    val visitor_approval_required: String,
    val visitor_request_link_expires_in: String,
    val visitor_verification_required: String,
    val verification_amt: String,
    val amt_paid_by: String,
    val visiting_charges: String,
    val visiting_hours: String,
    val visitor_pass_valid_upto: String,
    val weekoffs: String,
    val weblink_paid_by: String,
    val visitor_module: String,
    val initial_free_visits: String,
    val re_visiting_interval: String,
    val re_verification_interval: String,
    val instant_verification_report: String,
    val weblink_verification_report: String,
    val livelink_verification_report: String,
    val visitor_verification_report: String,
    val instant_ambiguity_report: String,
    val visitor_ambiguity_report: String,
    val weblink_ambiguity_report: String,
    val livelink_ambiguity_report: String,
    val daily_instant_report: String,
    val daily_visitor_report: String,
    val daily_weblink_report: String,
    val daily_livelink_report: String,
    val visiting_charges_refundable: String,
    val verification_charges_refundable: String,
    val available_verifications_for_visitor: String,
    val reminder_for_weblink_user: String,
    val reminder_interval: String,
    val instant_emails: String,
    val visitor_emails: String,
    val weblink_emails: String,
    val livelink_emails: String
)
