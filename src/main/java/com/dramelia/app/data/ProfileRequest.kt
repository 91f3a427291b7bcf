/*
 * Body for updateProfile; by Moshi's default, null fields are left out of the sent JSON.
 */
package com.dramelia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProfileRequest(val displayName: String? = null, val country: String? = null)
