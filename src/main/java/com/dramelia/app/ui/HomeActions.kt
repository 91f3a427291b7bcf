package com.dramelia.app.ui

import com.dramelia.app.billing.Offer

/** Home-screen callbacks passed together to [HomeScreen]. */
class HomeActions(
    val onConnect: () -> Unit,
    val onDisconnect: () -> Unit,
    val onSelectServer: (Int) -> Unit,
    val onLogout: () -> Unit,
    val onOpenDevices: () -> Unit,
    val onCloseDevices: () -> Unit,
    val onRemoveDevice: (Int) -> Unit,
    val onGoPremium: () -> Unit,
    val onCloseUpgrade: () -> Unit,
    val onBuy: (Offer) -> Unit,
)
