/*
 * Moshi JSON model of a peer; persistentKeepalive must be a JSON number.
 */
package com.dramelia.app.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TunnelPeer(
    val publicKey: String,
    val endpoint: String,
    val allowedIps: String,
    val persistentKeepalive: Int
)
