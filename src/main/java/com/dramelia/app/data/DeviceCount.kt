/*
 * Number of devices in use against an account's device limit.
 */
package com.dramelia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceCount(val used: Int, val limit: Int)
