/*
 * Moshi JSON model; its JSON keys match the three property names.
 */
package com.dramelia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterDeviceRequest(
    val name: String,
    val platform: String,
    val wgPublicKey: String
)
