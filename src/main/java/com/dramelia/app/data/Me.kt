/*
 * Signed-in account as returned by me, including plan, premium expiry and an optional nested
 * device count.
 */
package com.dramelia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Me(
    val email: String,
    val role: String,
    val plan: String,
    val premiumUntil: String?,
    val referralCode: String?,
    val displayName: String? = null,
    val country: String? = null,
    val devices: DeviceCount?,
)
