/*
 * Moshi JSON model; only premiumUntil may be null or absent.
 */
package com.dramelia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyPurchaseResponse(
    val ok: Boolean,
    val premium: Boolean,
    val premiumUntil: String?
)
