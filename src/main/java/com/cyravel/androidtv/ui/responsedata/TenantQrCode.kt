/*
 * Holds one tenant's QR-code response fields; four are nullable, and tenant_short_code defaults to
 * null when omitted.
 */
package com.cyravel.androidtv.ui.responsedata

data class TenantQrCode(
    val tenant_id:String,
    val tenant_name:String,
    val e_pass_url:String?,
    val form_link:String?,
    val sheet_id:String,
    val sheet_name:String,
    val instruction:String,
    val meeting_with:String,
    val tenant_logo:String?,
    val tenant_short_code:String? = null,
)
