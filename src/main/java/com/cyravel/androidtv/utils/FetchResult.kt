/*
 * Records one fetch attempt's outcome and latency, with an optional item count, status code and
 * error text.
 */
package com.cyravel.androidtv.utils

data class FetchResult(
    val success: Boolean,
    val latencyMs: Long,
    val itemsCount: Int? = null,
    val statusCode: Int? = null,
    val errorMessage: String? = null
)
