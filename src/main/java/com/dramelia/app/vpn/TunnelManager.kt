/*
 * Drives a single WireGuard tunnel through a GoBackend that is created lazily. Callers first turn
 * a ConnectResponse and a private key into a Config with buildConfig, then pass that Config to
 * connect. disconnect and currentState reuse the same tunnel object. State changes reach
 * onStateChange through a static hook on the private tunnel class, which connect sets.
 */
package com.dramelia.app.vpn

import android.content.Context
import com.dramelia.app.data.ConnectResponse
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader

/** Single-tunnel manager behind the WireGuard GoBackend. */
object TunnelManager {

    /**
     * Created on first use by backend() from the application context, then kept for the life of
     * this object.
     */
    private var backend: Backend? = null
    private var tunnel: LabuTunnel? = null

    var onStateChange: ((Tunnel.State) -> Unit)? = null

    private const val TUNNEL_NAME = "labu"

    private fun backend(context: Context): Backend =
        backend ?: GoBackend(context.applicationContext).also { backend = it }

    /**
     * Build a wg [Config] from the backend response + locally generated private key.
     */
    fun buildConfig(privateKey: String, resp: ConnectResponse): Config {
        val conf = buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = ${resp.`interface`.address}")
            appendLine("DNS = ${resp.`interface`.dns}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${resp.peer.publicKey}")
            appendLine("Endpoint = ${resp.peer.endpoint}")
            appendLine("AllowedIPs = ${resp.peer.allowedIps}")
            appendLine("PersistentKeepalive = ${resp.peer.persistentKeepalive}")
        }
        // Config.parse checks the assembled text and throws if a value is malformed, so a bad
        // response fails here rather than in the backend.
        return Config.parse(BufferedReader(StringReader(conf)))
    }

    fun connect(context: Context, config: Config) {
        val t = tunnel ?: LabuTunnel().also { tunnel = it }
        // forward tunnel state changes to the current listener
        LabuTunnel.onStateChangeGlobal = { onStateChange?.invoke(it) }
        backend(context).setState(t, Tunnel.State.UP, config)
    }

    fun disconnect(context: Context) {
        // Before any connect there is no tunnel, so nothing is sent to the backend.
        val t = tunnel ?: return
        backend(context).setState(t, Tunnel.State.DOWN, null)
    }

    @Throws(Exception::class)
    fun currentState(context: Context): Tunnel.State {
        // Without an earlier connect this reports DOWN and does not create the backend.
        val t = tunnel ?: return Tunnel.State.DOWN
        return backend(context).getState(t)
    }

    private class LabuTunnel : Tunnel {
        override fun getName() = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) {
            onStateChangeGlobal?.invoke(newState)
        }

        companion object {
            /**
             * Shared by every instance, and this object only ever creates one.
             */
            var onStateChangeGlobal: ((Tunnel.State) -> Unit)? = null
        }
    }
}
