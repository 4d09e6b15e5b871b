/*
 * Carries one duty post's record, linked to an agency and a location, with every value, count and
 * amount held as a string.
 */
package com.cyravel.androidtv.ui.responsedata

/**
 * Equality and hashing compare all sixteen fields.
 */
data class DutyPostData (
    val id: String,
    val agency_id: String,
    val location_id: String,
    val dutypost_id: String,
    val dutypost_name: String,
    val operational_from: String,
    val inserted_on: String,
    val status: String,
    val close_from: String,
    val close_reason: String,
    val place_for: String,
    val allocated_guards: String,
    val device_allocated: String,
    val total_amt_from_wallet: String,
    val total_amt_from_visitor: String,
    val visitor_in_count: String
)
