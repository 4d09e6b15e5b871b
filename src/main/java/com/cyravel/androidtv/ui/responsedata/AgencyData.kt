/*
 * Holds one agency record as a flat, immutable set of string properties, with equality, hashing,
 * copy and toString generated from all of them.
 */
package com.cyravel.androidtv.ui.responsedata

/**
 * Every property is a non-nullable String, so Kotlin callers must supply all of them, and any use
 * of a property as a number needs parsing first.
 */
data class AgencyData(
    val id: String,
    val agency_id: String,
    val name: String,
    val mobile_no: String,
    val email_id: String,
    val company_name: String,
    val city: String,
    val business_type: String,
    val no_of_employees: String,
    val status: String,
    val created_on: String,
    val updated: String,
    val current_wallet_bal: String,
    val tentative_amount: String,
    val coupan_add_on_amount: String,
    val is_get_benifit_of_offer: String,
    val agency_gst_no: String,
    val agency_logo: String,
    val wallet_low_balance_alert_amt: String,
    val wallet_low_balance_alert_send_to: String,
    val bank_name: String,
    val bank_ifsc: String,
    val account_no: String,
    val branch_address: String,
    val bank_account_holder: String,
    val upi_id: String,
    val star_rating: String
)
