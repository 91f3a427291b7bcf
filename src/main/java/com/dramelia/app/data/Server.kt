/*
 * Moshi JSON model; every field is non-null, so a missing key fails parsing.
 */
package com.dramelia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Server(
    val id: Int,
    val name: String,
    val countryCode: String,
    val city: String,
    val online: Boolean,
    val load: Int
)
