package com.dramelia.app.data

import com.squareup.moshi.JsonClass

// ---- /api/devices ----

@JsonClass(generateAdapter = true)
data class DeviceResponse(
    val id: Int,
    val name: String,
    val platform: String,
    val tunnelIp: String,
    val lastSeenAt: String? = null,
    val createdAt: String? = null,
)
