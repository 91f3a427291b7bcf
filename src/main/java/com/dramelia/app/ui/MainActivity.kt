/*
 * Hosts the app's Compose UI in one activity: it collects MainViewModel's state, picks a screen
 * from state.screen, and sends every user action back to the view model. Permission flows that
 * need an Activity stay here. The VPN consent result goes to vm.startTunnel or
 * vm.permissionDenied. On Android 13 and later, notification permission is requested when not yet
 * granted. Info messages appear as toasts and are then cleared through vm.clearMessages.
 */
package com.dramelia.app.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()

    /**
     * Launchers are created as property initializers because they must be registered before the
     * activity reaches STARTED. Any result other than RESULT_OK, including backing out of the
     * dialog, is treated as a denial.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) vm.startTunnel() else vm.permissionDenied()
    }

    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* the result is ignored */ }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are never
        // prompted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The core-splashscreen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including recreation after rotation, so the request is
        // launched again while the permission remains ungranted.
        ensureNotificationPermission()

        setContent {
            LabuTheme {
                val state by vm.state.collectAsState()
                // A message such as the Premium thank-you shows once as a toast.
                state.info?.let { info ->
                    LaunchedEffect(info) {
                        Toast.makeText(this@MainActivity, info, Toast.LENGTH_SHORT).show()
                        vm.clearMessages()
                    }
                }
                when (state.screen) {
                    Screen.LOADING -> Box(
                        Modifier.fillMaxSize().background(LabuBg),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(color = LabuAccent) }

                    Screen.AUTH -> AuthScreen(
                        loading = state.busy,
                        error = state.error,
                        onSubmit = { email, password, isRegister ->
                            vm.authenticate(email, password, isRegister)
                        }
                    )

                    Screen.HOME -> HomeScreen(
                        state = state,
                        actions = HomeActions(
                            onConnect = {
                                vm.connectPressed(
                                    needsVpnPermission = { VpnService.prepare(this@MainActivity) != null },
                                    requestPermission = {
                                        VpnService.prepare(this@MainActivity)
                                            ?.let { vpnPermissionLauncher.launch(it) }
                                            ?: vm.startTunnel()
                                    }
                                )
                            },
                            onDisconnect = { vm.disconnect() },
                            onSelectServer = { vm.selectServer(it) },
                            onLogout = { vm.logout() },
                            onOpenDevices = { vm.openDevices() },
                            onCloseDevices = { vm.closeDevices() },
                            onRemoveDevice = { vm.removeDevice(it) },
                            onGoPremium = { vm.openUpgrade() },
                            onCloseUpgrade = { vm.closeUpgrade() },
                            onBuy = { offer -> vm.launchPurchase(this@MainActivity, offer) }
                        )
                    )
                }
            }
        }
    }
}
