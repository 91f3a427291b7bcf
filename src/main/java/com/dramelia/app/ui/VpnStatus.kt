/*
 * Lists the four connection states that UiState's vpnStatus can hold.
 */
package com.dramelia.app.ui

enum class VpnStatus { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
