/*
 * Holds one duty post's configuration record, with visitor and charge settings, as an immutable
 * value object.
 */
package com.cyravel.androidtv.ui.responsedata

/**
 * Every one of the twenty-four properties, including charges, intervals and approval settings, is
 * a non-null String, so callers must parse numbers or flags themselves; the generated equals
 * compares all of them.
 */
data class DutyPostSetting(
    val id: String,
    val agency_id: String,
    val location_id: String,
    val dutypost_id: String,
    val line_no: String,
    val inserted_on: String,
    val valid_till: String,
    val printer_provided: String,
    val visitor_approval_required: String,
    val visitor_verification_required: String,
    val verification_amt: String,
    val amt_paid_by: String,
    val visiting_charges: String,
    val visiting_hours: String,
    val operation_time: String,
    val available_verifications_for_visitor: String,
    val visitor_request_link_expires_in: String,
    val visitor_pass_valid_upto: String,
    val initial_free_visits: String,
    val re_visiting_interval: String,
    val re_verification_interval: String,
    val visiting_charges_refundable: String,
    val verification_charges_refundable: String,
    val entry_exit: String
)
