// Stand-in for the VPN device: a Robolectric shadow of WireGuard's GoBackend (listed in
// robolectric.properties) that skips the native wg-go library and the VPN service and only keeps each
// tunnel's state, telling the tunnel of every change as GoBackend does.
package stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class GoBackendShadow {
    private val states = mutableMapOf<Tunnel, Tunnel.State>()

    @Implementation
    protected fun __constructor__(context: Context) {
        backends += this
    }

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel] ?: Tunnel.State.DOWN

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val now = if (state != Tunnel.State.TOGGLE) state
        else if (getState(tunnel) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        if (now == Tunnel.State.UP) requireNotNull(config) { "No configuration for ${tunnel.name}" }
        if (states.put(tunnel, now) ?: Tunnel.State.DOWN != now) tunnel.onStateChange(now)
        return now
    }

    companion object {
        private val backends = mutableListOf<GoBackendShadow>()

        /** The device drops every tunnel that is up, as when the system revokes the VPN. */
        fun dropTunnels() = backends.forEach { b ->
            b.states.filterValues { it == Tunnel.State.UP }.keys.forEach { b.setState(it, Tunnel.State.DOWN, null) }
        }
    }
}
