/*
 * Drives the VPN app screen from one immutable UiState held in a StateFlow, where every action
 * replaces it with a modified copy. At startup the stored session decides between the auth and
 * home screens, and refresh loads the profile and server list. A connect ensures a WireGuard
 * keypair, registers the device once per key, fetches a server config and parks it in
 * pendingConfig. The config is then either started right away or after the caller obtains OS VPN
 * permission and calls startTunnel. Tunnel state callbacks, billing offers and purchase
 * verification feed the same state.
 */
package com.dramelia.app.ui

import android.app.Activity
import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dramelia.app.billing.BillingManager
import com.dramelia.app.billing.Offer
import com.dramelia.app.data.ApiClient
import com.dramelia.app.data.ConnectRequest
import com.dramelia.app.data.ConnectResponse
import com.dramelia.app.data.ProfileRequest
import com.dramelia.app.data.RegisterDeviceRequest
import com.dramelia.app.data.Session
import com.dramelia.app.data.VerifyPurchaseRequest
import com.dramelia.app.data.errorMessage
import com.dramelia.app.vpn.TunnelManager
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orchestrates the user flow: register/login -> list servers -> pick one ->
 * ensure a WireGuard keypair -> register the device -> fetch its config -> bring
 * up the tunnel.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Holds what this class reads across calls: bearer token, login flag, WireGuard keys, the
     * registered device id and whether registration is done.
     */
    internal val session = Session(app)

    /**
     * Internal, so other code in this module can read and write it; each update reads the current
     * value and writes back a copy, so the last writer wins.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // The config we've fetched but not yet pushed into the tunnel. Kept here so a
    // pending VPN-permission prompt can be resumed without re-hitting the network.
    private var pendingConfig: ConnectResponse? = null

    /**
     * Purchases reported by the billing manager are routed to verifyPurchase; it is started here
     * on construction and destroyed in onCleared.
     */
    private val billing = BillingManager(app) { token, productId, basePlanId ->
        verifyPurchase(token, productId, basePlanId)
    }.also { it.start() }

    init {
        // Collect the billing offers for the life of the ViewModel.
        viewModelScope.launch {
            // Each offers emission goes to MainViewModelOffersCollector, which is handed this
            // ViewModel; collection ends when viewModelScope is cancelled.
            billing.offers.collect(MainViewModelOffersCollector(this@MainViewModel))
        }

        // Re-render the timer/status whenever the system tunnel changes state.
        TunnelManager.onStateChange = { tunnelState ->
            when (tunnelState) {
                // A repeated UP keeps the existing connectedSince, so the elapsed timer is not
                // reset when startTunnel already set it.
                Tunnel.State.UP -> _state.value = _state.value.copy(
                    vpnStatus = VpnStatus.CONNECTED,
                    connectedSince = _state.value.connectedSince ?: System.currentTimeMillis(),
                )
                // DOWN clears the timestamp so the next UP starts a fresh timer; other tunnel
                // states leave the UI untouched.
                Tunnel.State.DOWN -> _state.value = _state.value.copy(
                    vpnStatus = VpnStatus.DISCONNECTED,
                    connectedSince = null,
                )
                else -> Unit
            }
        }

        // Refresh only runs when logged in, since every API call needs the bearer token.
        if (session.isLoggedIn) {
            _state.value = _state.value.copy(screen = Screen.HOME)
            refresh()
        } else {
            _state.value = _state.value.copy(screen = Screen.AUTH)
        }
    }

    // --- Auth ---

    fun clearMessages() {
        _state.value = _state.value.copy(info = null, error = null)
    }

    fun authenticate(email: String, password: String, isRegister: Boolean) {
        // Checked locally before any request; for example, a 7-character password such as
        // "abc1234" is rejected here.
        if (email.isBlank() || password.length < 8) {
            _state.value = _state.value.copy(
                error = "Enter an email and a password of at least 8 characters",
            )
            return
        }
        _state.value = _state.value.copy(busy = true, error = null)
        // The request itself runs in MainViewModelAuthenticateClosure, which receives the
        // credentials, the mode flag and this ViewModel.
        viewModelScope.launch(block = MainViewModelAuthenticateClosure(email, password, isRegister, this))
    }

    fun logout() {
        // The tunnel is stopped before the session is cleared, then the state is reset to a blank
        // UiState on the auth screen, dropping servers, devices and messages.
        TunnelManager.disconnect(getApplication())
        session.clear()
        _state.value = UiState(screen = Screen.AUTH)
    }

    // --- Data ---

    fun refresh() {
        viewModelScope.launch {
            try {
                // The two calls run one after the other; if either throws, only the error is set
                // and the previous data stays shown.
                val me = ApiClient.service.me(session.bearer)
                val servers = ApiClient.service.servers(session.bearer)
                // An existing selection wins; otherwise the first online server is used, and it
                // stays null if the list is empty or none is online.
                val selected = _state.value.selectedServerId
                    ?: servers.firstOrNull { it.online }?.id
                _state.value = _state.value.copy(
                    email = me.email,
                    plan = me.plan,
                    country = me.country,
                    servers = servers,
                    selectedServerId = selected,
                )
                // Seed the country from the device locale when the profile has none.
                if (me.country.isNullOrBlank()) {
                    val locale = java.util.Locale.getDefault().country
                    // Only two-letter regions are sent, so an empty country or a numeric region
                    // like "419" is skipped.
                    if (locale.length == 2) saveCountry(locale)
                }
            } catch (t: Throwable) {
                _state.value = _state.value.copy(error = errorMessage(t))
            }
        }
    }

    fun selectServer(id: Int) {
        _state.value = _state.value.copy(selectedServerId = id)
    }

    // --- Connect flow ---

    /** Generate (once) or reuse this device's WireGuard keypair. */
    internal fun ensureKeys(): Pair<String, String> {
        // Reuse happens only when both keys are stored; if either one is missing, a new pair
        // replaces both.
        session.wgPrivateKey?.let { priv ->
            session.wgPublicKey?.let { pub -> return priv to pub }
        }
        val keyPair = com.wireguard.crypto.KeyPair()
        val priv = keyPair.privateKey.toBase64()
        val pub = keyPair.publicKey.toBase64()
        session.wgPrivateKey = priv
        session.wgPublicKey = pub
        // A fresh public key is unknown to the server, so the flag is reset to force
        // registerDevice on the next connect.
        session.deviceRegistered = false
        return priv to pub
    }

    /**
     * Tap Connect: register the device + fetch its config, then either ask for the
     * OS VPN permission or start the tunnel. [needsVpnPermission] / [requestPermission]
     * are supplied by the caller.
     */
    fun connectPressed(needsVpnPermission: () -> Boolean, requestPermission: () -> Unit) {
        val serverId = _state.value.selectedServerId
        if (serverId == null) {
            _state.value = _state.value.copy(error = "Pick a server first")
            return
        }
        _state.value = _state.value.copy(vpnStatus = VpnStatus.CONNECTING, error = null)
        viewModelScope.launch {
            try {
                // The keypair comes from MainViewModelConnectPressedClosure on
                // Dispatchers.Default; only the public key is used here, while startTunnel later
                // reads the private key from the session.
                val (_, publicKey) = withContext(Dispatchers.Default, MainViewModelConnectPressedClosure(this@MainViewModel))
                // Registration happens once per key; later connects skip straight to fetching the
                // config.
                if (!session.deviceRegistered) {
                    val device = ApiClient.service.registerDevice(
                        session.bearer,
                        RegisterDeviceRequest(name = deviceName(), platform = "android", wgPublicKey = publicKey),
                    )
                    session.deviceRegistered = true
                    session.deviceId = device.id
                }
                val config = ApiClient.service.connect(session.bearer, serverId, ConnectRequest(publicKey))
                pendingConfig = config
                // When permission is requested, the caller must follow up with startTunnel on
                // grant or permissionDenied on refusal.
                if (needsVpnPermission()) {
                    requestPermission()
                } else {
                    startTunnel()
                }
            } catch (t: Throwable) {
                val text = errorMessage(t)
                // Hit the device cap: stay disconnected and show the devices sheet so the
                // user can revoke one and retry, instead of a dead-end error.
                if (text.contains("Device limit", ignoreCase = true)) {
                    _state.value = _state.value.copy(vpnStatus = VpnStatus.DISCONNECTED, error = text)
                    openDevices()
                } else {
                    // Any other failure leaves the status in ERROR with the message shown.
                    _state.value = _state.value.copy(vpnStatus = VpnStatus.ERROR, error = text)
                }
            }
        }
    }

    // --- Devices ---

    fun openDevices() {
        // thisDeviceId lets the sheet mark this phone's row; it is -1 after this phone's row has
        // been revoked.
        _state.value = _state.value.copy(showDevices = true, thisDeviceId = session.deviceId)
        loadDevices()
    }

    fun closeDevices() {
        _state.value = _state.value.copy(showDevices = false)
    }

    fun loadDevices() {
        viewModelScope.launch {
            try {
                val list = ApiClient.service.devices(session.bearer)
                _state.value = _state.value.copy(devices = list, thisDeviceId = session.deviceId)
            } catch (t: Throwable) {
                _state.value = _state.value.copy(error = errorMessage(t))
            }
        }
    }

    fun removeDevice(id: Int) {
        viewModelScope.launch {
            try {
                ApiClient.service.deleteDevice(session.bearer, id)
                // Revoking this phone's own row frees its slot, so it can re-register on next connect.
                if (id == session.deviceId) {
                    session.deviceRegistered = false
                    // -1 stands for "no server-side device", matching the cleared registration
                    // flag.
                    session.deviceId = -1
                }
                // The list is reloaded from the server rather than edited locally.
                loadDevices()
            } catch (t: Throwable) {
                _state.value = _state.value.copy(error = errorMessage(t))
            }
        }
    }

    /** Brings up the tunnel with the pending config. */
    fun startTunnel() {
        // Returns without any state change when there is no fetched config or no private key.
        val config = pendingConfig ?: return
        val privateKey = session.wgPrivateKey ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.Default, MainViewModelStartTunnelClosure(privateKey, config, this@MainViewModel))
                // Status is set here as well as by the UP callback; the elvis keeps whichever
                // timestamp was recorded first.
                _state.value = _state.value.copy(
                    vpnStatus = VpnStatus.CONNECTED,
                    connectedSince = _state.value.connectedSince ?: System.currentTimeMillis(),
                )
            } catch (t: Throwable) {
                _state.value = _state.value.copy(vpnStatus = VpnStatus.ERROR, error = errorMessage(t))
            }
        }
    }

    fun permissionDenied() {
        _state.value = _state.value.copy(
            vpnStatus = VpnStatus.DISCONNECTED,
            error = "VPN permission is required to connect",
        )
    }

    fun disconnect() {
        viewModelScope.launch {
            withContext(Dispatchers.Default, MainViewModelDisconnectClosure(this@MainViewModel))
            // Status is set after the closure returns; the DOWN callback may also clear the timer.
            _state.value = _state.value.copy(vpnStatus = VpnStatus.DISCONNECTED, connectedSince = null)
        }
    }

    /**
     * Falls back to "Android" when the model is null, and is cut to 40 characters, so a
     * 50-character model name loses its last 10.
     */
    private fun deviceName(): String = (Build.MODEL ?: "Android").take(40)

    // --- Play Billing ---

    fun openUpgrade() { _state.value = _state.value.copy(showUpgrade = true) }

    fun closeUpgrade() { _state.value = _state.value.copy(showUpgrade = false) }

    /**
     * Purchase results return through the callback given to BillingManager, not through this call.
     */
    fun launchPurchase(activity: Activity, offer: Offer) = billing.launch(activity, offer)

    /** Send the Play-issued token to the backend to grant Premium, then refresh the plan. */
    private fun verifyPurchase(token: String, productId: String, basePlanId: String?) {
        viewModelScope.launch {
            try {
                val resp = ApiClient.service.verifyPurchase(
                    session.bearer,
                    VerifyPurchaseRequest(token, productId, basePlanId),
                )
                // A response without premium changes nothing, leaving the upgrade sheet open.
                if (resp.premium) {
                    _state.value = _state.value.copy(showUpgrade = false, info = "You're Premium \u2014 thank you!")
                    refresh()
                }
            } catch (t: Throwable) {
                _state.value = _state.value.copy(error = errorMessage(t))
            }
        }
    }

    /** Save the 2-letter country code to the profile. */
    fun saveCountry(country: String) {
        viewModelScope.launch {
            try {
                ApiClient.service.updateProfile(
                    session.bearer,
                    ProfileRequest(country = country.uppercase()),
                )
                // Local state takes the uppercased code only after the server accepts it, so "us"
                // is saved and shown as "US".
                _state.value = _state.value.copy(country = country.uppercase())
            } catch (t: Throwable) {
                _state.value = _state.value.copy(error = errorMessage(t))
            }
        }
    }

    override fun onCleared() {
        // Billing is released before the base class finishes clearing the ViewModel.
        billing.destroy()
        super.onCleared()
    }
}
