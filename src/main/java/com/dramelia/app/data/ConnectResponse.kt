package com.dramelia.app.data

import com.squareup.moshi.JsonClass

// ---- /api/connect/{nodeId} ----

@JsonClass(generateAdapter = true)
data class ConnectResponse(
    val `interface`: TunnelInterface,
    val peer: TunnelPeer,
)
