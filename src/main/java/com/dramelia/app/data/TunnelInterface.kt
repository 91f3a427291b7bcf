/*
 * Moshi JSON model that holds address and dns as plain strings.
 */
package com.dramelia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TunnelInterface(
    val address: String,
    val dns: String
)
