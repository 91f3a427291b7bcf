/*
 * Drives the VPN flows of MainActivity: connecting after the system VPN prompt, refusing the
 * prompt, having no server selected, a tunnel the device drops, removing the device, the Free
 * plan's one-device limit, and signing out. Tunnel state lives in GoBackendShadow, and accounts
 * and devices live in the in-process backend. This lets the assertions check the screen,
 * MainViewModel, Session and the server's device list. buildConfig is also checked on its own
 * against a hand-made server answer.
 */
package com.dramelia.app.ui

import android.app.Activity
import android.net.VpnService
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramelia.app.data.ApiClient
import com.dramelia.app.data.ConnectResponse
import com.dramelia.app.data.Session
import com.dramelia.app.data.TunnelInterface
import com.dramelia.app.data.TunnelPeer
import com.dramelia.app.vpn.TunnelManager
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.InetNetwork
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.GoBackendShadow

@RunWith(AndroidJUnit4::class)
class ConnectTest {
    @get:Rule
    val ui: AppRule = createAndroidComposeRule<MainActivity>()

    /** Taps the connect button and answers the system's VPN permission prompt. */
    private fun connect(grant: Boolean) {
        // The intent the app starts is compared by identity with this one, so the test relies on
        // prepare returning the same instance.
        val prompt = VpnService.prepare(ui.activity)
        ui.onNodeWithText("TAP TO", substring = true).performClick()
        // The first prompt started for a result is the notification permission asked at start.
        ui.waitFor { shadowOf(ui.activity).nextStartedActivityForResult?.intent === prompt }
        // RESULT_OK grants the VPN permission. RESULT_CANCELED refuses it, as tapping cancel
        // would.
        shadowOf(ui.activity).receiveResult(prompt, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    private fun signUpAndConnect() {
        ui.signUp()
        connect(grant = true)
        ui.waitForText("Connected — you're protected")
    }

    @Test
    fun connectBringsTunnelUpOnceRegisteredThenDisconnects() {
        signUpAndConnect()
        // The last digit is left open because the timer may already show a few seconds.
        ui.waitForText("Frankfurt · 00:00:0")
        val session = ui.vm.session
        val keys = session.wgPrivateKey to session.wgPublicKey
        val deviceId = session.deviceId
        assertNotEquals(-1, deviceId)

        ui.onNodeWithText("TAP TO", substring = true).performClick()
        ui.waitForText("Not connected")

        connect(grant = true)
        ui.waitForText("Connected — you're protected")
        // Reconnecting reuses the stored key pair and device, so the server still lists only the
        // first device id.
        assertEquals(keys, session.wgPrivateKey to session.wgPublicKey)
        assertEquals(listOf(deviceId), runBlocking { ApiClient.service.devices(session.bearer) }.map { it.id })
    }

    @Test
    fun refusedVpnPermissionStaysDisconnected() {
        ui.signUp()
        connect(grant = false)
        ui.waitForText("VPN permission is required to connect")
        ui.onNodeWithText("Not connected").assertExists()
    }

    @Test
    fun connectWithoutServerAsksToPickOne() {
        ui.signUp()
        // Clears the selection in the state directly, because sign-up has already selected a
        // server.
        ui.vm._state.value = ui.vm.state.value.copy(selectedServerId = null)
        ui.onNodeWithText("TAP TO", substring = true).performClick()
        ui.waitForText("Pick a server first")
    }

    @Test
    fun tunnelDroppedByTheDeviceShowsNotConnected() {
        signUpAndConnect()
        // Takes every up tunnel down from outside the app. The app has to notice this through the
        // tunnel's state change.
        GoBackendShadow.dropTunnels()
        ui.waitForText("Not connected")
    }

    @Test
    fun devicesSheetShowsThisDeviceAndRemovingItLetsConnectRegisterAgain() {
        signUpAndConnect()
        val firstId = ui.vm.session.deviceId
        ui.onNodeWithText("TAP TO", substring = true).performClick()
        ui.waitForText("Not connected")
        ui.onNodeWithText("Devices").performClick()
        ui.waitForText("This device")
        // The Free plan allows one device, so this one device fills it.
        ui.onNodeWithText("1 of 1 used on your Free plan", substring = true).assertExists()
        ui.onNodeWithText("Remove").performClick()
        ui.waitForText("No devices registered yet.")
        // Removing the current device also clears its registration in Session, so the next connect
        // registers it under a new id.
        assertFalse(ui.vm.session.deviceRegistered)
        ui.onNodeWithText("Done").performClick()
        ui.waitFor { !ui.vm.state.value.showDevices }

        connect(grant = true)
        ui.waitForText("Connected — you're protected")
        assertNotEquals(firstId, ui.vm.session.deviceId)
    }

    @Test
    fun secondPhoneOverFreeLimitOpensDevicesWithServerError() {
        signUpAndConnect()
        // Another phone on the same account: its own session and keys, the same token.
        Session(ui.activity).apply { val token = ui.vm.session.token; clear(); this.token = token }
        // Taking the tunnel down makes the next tap a new connect with the cleared keys, which the
        // server sees as a second device.
        ui.vm.disconnect()
        ui.waitForText("Not connected")
        ui.onNodeWithText("TAP TO", substring = true).performClick()
        // The one Free slot is already used, so the server refuses the device. The app stays
        // disconnected and opens the devices sheet.
        ui.waitForText("Device limit reached")
        assertEquals(VpnStatus.DISCONNECTED, ui.vm.state.value.vpnStatus)
        ui.onNodeWithText("Your devices").assertExists()
    }

    @Test
    fun signOutTakesTunnelDownClearsSessionAndShowsSignIn() {
        signUpAndConnect()
        ui.onNodeWithText("Sign out").performClick()
        ui.waitForText("Welcome back")
        // Reads the tunnel state through TunnelManager, whose backend here is GoBackendShadow.
        assertEquals(Tunnel.State.DOWN, TunnelManager.currentState(ui.activity))
        assertNull(Session(ui.activity).token)
    }

    @Test
    fun buildConfigTurnsServerAnswerIntoWireGuardConfig() {
        val mine = KeyPair()
        val node = KeyPair().publicKey.toBase64()
        // Built from a new key pair and a node key made here, so no server call is needed.
        val config = TunnelManager.buildConfig(
            mine.privateKey.toBase64(),
            ConnectResponse(
                TunnelInterface(address = "10.66.0.7/32", dns = "10.66.0.1"),
                TunnelPeer(node, "fra.nodes.labu.example:51820", "0.0.0.0/0, ::/0", 25),
            ),
        )
        // Only the private key is passed in, so a matching public key shows it was parsed into the
        // interface.
        assertEquals(mine.publicKey, config.`interface`.keyPair.publicKey)
        assertEquals(listOf("10.66.0.7/32"), config.`interface`.addresses.map { it.toString() })
        assertEquals(listOf("10.66.0.1"), config.`interface`.dnsServers.map { it.hostAddress })
        val peer = config.peers.single()
        assertEquals(node, peer.publicKey.toBase64())
        assertEquals("fra.nodes.labu.example:51820", peer.endpoint.get().toString())
        // The comma-separated allowedIps string becomes two networks: the IPv4 and IPv6 default
        // routes.
        assertEquals(setOf(InetNetwork.parse("0.0.0.0/0"), InetNetwork.parse("::/0")), peer.allowedIps)
        assertEquals(25, peer.persistentKeepalive.get())
    }
}
