/*
 * Immutable tenant record; wallet_balance and deactivated_from are held as Strings, not numbers.
 */
package com.cyravel.androidtv.ui.responsedata

data class TenantData(
    val tenant_id: String,
    val tenant_name: String,
    val address: String,
    val wallet_balance: String,
    val deactivated_from: String
)
