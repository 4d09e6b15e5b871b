/*
 * Carries one agency's settings record, with every value kept as a String and grouped by four
 * channels (instant, visitor, weblink, livelink), each having verification report, ambiguity
 * report, daily report and email fields.
 */
package com.cyravel.androidtv.ui.responsedata

/**
 * Only e_crime_reminder is nullable; every other field needs a non-null value at construction.
 */
data class AgencySetting (
    val id: String,
    val agency_id: String,
    val line_no: String,
    val active_locations: String,
    val e_crime_reminder: String?,
    val instant_verification_report: String,
    val visitor_verification_report: String,
    val weblink_verification_report: String,
    val livelink_verification_report: String,
    val created_on: String,
    val modified_on: String,
    val weblink_ambiguity_report: String,
    val visitor_ambiguity_report: String,
    val livelink_ambiguity_report: String,
    val instant_ambiguity_report: String,
    val daily_livelink_report: String,
    val daily_weblink_report: String,
    val daily_visitor_report: String,
    val daily_instant_report: String,
    val instant_emails: String,
    val visitor_emails: String,
    val weblink_emails: String,
    val livelink_emails: String

)
