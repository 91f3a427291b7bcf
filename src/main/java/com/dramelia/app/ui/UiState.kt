/*
 * Holds one immutable snapshot of the screen's data, and its two derived properties recompute from
 * its fields on every read.
 */
package com.dramelia.app.ui

import com.dramelia.app.billing.Offer
import com.dramelia.app.data.DeviceResponse
import com.dramelia.app.data.Server

data class UiState(
    val screen: Screen = Screen.LOADING,
    val email: String = "",
    val plan: String = "FREE",
    val servers: List<Server> = emptyList(),
    val selectedServerId: Int? = null,
    val vpnStatus: VpnStatus = VpnStatus.DISCONNECTED,
    val connectedSince: Long? = null,
    val devices: List<DeviceResponse> = emptyList(),
    val thisDeviceId: Int = -1,
    val showDevices: Boolean = false,
    val country: String? = null,
    val offers: List<Offer> = emptyList(),
    val showUpgrade: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val info: String? = null,
) {
    /**
     * Null when no id is selected or when no server in servers has that id.
     */
    val selectedServer: Server? get() = servers.find { it.id == selectedServerId }
    /**
     * Only the exact, case-sensitive string PREMIUM counts, so the default FREE does not.
     */
    val isPremium: Boolean get() = plan == "PREMIUM"
}
