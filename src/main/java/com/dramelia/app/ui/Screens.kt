/*
 * Draws the app's Jetpack Compose screens: the sign-in form, the home screen with its connect
 * button and server list, and two dialogs for devices and premium plans. Data comes in through
 * parameters and UiState, and each user action goes out through a callback such as onSubmit or a
 * HomeActions lambda. The screens change no app state themselves; only the form fields and the
 * timer clock live in local remembered state. The dialogs appear only while UiState's showDevices
 * or showUpgrade flag is set, so the caller must flip those flags in response to the open and
 * close actions. Small helpers turn VpnStatus, country codes and platform names into text, colors
 * and emoji.
 */
package com.dramelia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dramelia.app.R
import com.dramelia.app.billing.Offer
import com.dramelia.app.data.DeviceResponse
import com.dramelia.app.data.Server
import kotlinx.coroutines.delay

/** Brand logo, drawn from drawable/labu_emblem. */
@Composable
fun Logo(size: Int = 44) {
    // The size parameter is read as dp; the auth screen passes 56 and the home header passes 36.
    Image(
        painter = painterResource(R.drawable.labu_emblem),
        contentDescription = "Labu VPN",
        modifier = Modifier.size(size.dp),
    )
}

@Composable
fun AuthScreen(loading: Boolean, error: String?, onSubmit: (String, String, Boolean) -> Unit) {
    // The fields use remember, not rememberSaveable, so their text survives recomposition but is
    // lost when the activity is recreated, for example on rotation.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Selects login or register mode. It changes only the labels and is passed to onSubmit as the
    // third argument, so the caller can tell which mode the form was in.
    var isRegister by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(LabuBg).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Logo(56)
        Spacer(Modifier.height(16.dp))
        Text("Labu VPN", color = LabuText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            if (isRegister) "Create your account" else "Welcome back",
            color = LabuMuted, fontSize = 15.sp,
        )
        Spacer(Modifier.height(28.dp))

        OutlinedTextField(
            value = email, onValueChange = { email = it }, label = { Text("Email") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )

        // The error text is owned by the caller; this screen only shows it and never clears it.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = LabuDanger, fontSize = 14.sp, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(20.dp))
        // The email and password are sent exactly as typed, with no trimming or validation.
        // Disabling the button while loading blocks a second submit until the caller clears
        // loading.
        Button(
            onClick = { onSubmit(email, password, isRegister) },
            enabled = !loading, modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = LabuAccent, contentColor = Color(0xFF07130C),
            ),
        ) {
            // The spinner replaces the label but the button keeps its fixed 52dp height, so the
            // layout does not jump while a request runs.
            if (loading) CircularProgressIndicator(
                Modifier.size(22.dp), color = Color(0xFF07130C), strokeWidth = 2.dp,
            ) else Text(
                if (isRegister) "Create account" else "Log in",
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(8.dp))
        // Switching modes keeps whatever was already typed in both fields.
        TextButton(onClick = { isRegister = !isRegister }) {
            Text(
                if (isRegister) "Already have an account? Log in" else "New here? Create an account",
                color = LabuMuted,
            )
        }
    }
}

@Composable
fun HomeScreen(state: UiState, actions: HomeActions) {
    Column(Modifier.fillMaxSize().background(LabuBg).padding(20.dp)) {
        // Header
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Logo(36)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Labu VPN", color = LabuText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(state.email, color = LabuMuted, fontSize = 12.sp)
            }
            // Devices chip
            Box(
                Modifier.clip(RoundedCornerShape(999.dp)).background(LabuPanel)
                    .clickable { actions.onOpenDevices() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) { Text("Devices", color = LabuMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.width(8.dp))
            PlanBadge(state.plan)
        }

        // Each dialog is composed from a flag in state, so its onClose must clear that flag.
        // Otherwise the Dialog is composed again on the next pass and stays open.
        if (state.showDevices) {
            DevicesSheet(
                state.devices, state.thisDeviceId, state.plan, state.error,
                onRemove = actions.onRemoveDevice, onClose = actions.onCloseDevices,
            )
        }

        if (state.showUpgrade) {
            UpgradeSheet(state.offers, onBuy = actions.onBuy, onClose = actions.onCloseUpgrade)
        }

        // Premium status here comes from state.isPremium, while PlanBadge and DevicesSheet compare
        // state.plan to "PREMIUM". The two must agree, or the badge and the upsell card will
        // contradict each other. No card is shown until at least one offer has loaded.
        if (!state.isPremium && state.offers.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Card(
                onClick = actions.onGoPremium, modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = LabuPanel),
                border = BorderStroke(1.dp, LabuAccent),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Upgrade to Premium", color = LabuText, fontWeight = FontWeight.Bold)
                        Text("All locations, top speed, 5 devices, ad-blocking",
                            color = LabuMuted, fontSize = 12.sp)
                    }
                    Text("Upgrade", color = LabuAccent, fontWeight = FontWeight.Bold)
                }
            }
        }

        Spacer(Modifier.height(28.dp))

        // Big connect button
        ConnectButton(
            state = state,
            onConnect = actions.onConnect,
            onDisconnect = actions.onDisconnect,
        )

        Spacer(Modifier.height(12.dp))
        // The text and the color both come from the same status, so they always change together.
        Text(
            text = statusText(state.vpnStatus), modifier = Modifier.fillMaxWidth(),
            color = statusColor(state.vpnStatus),
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )

        // The timer is composed only while CONNECTED; leaving that state removes it, which cancels
        // its ticking effect.
        if (state.vpnStatus == VpnStatus.CONNECTED) {
            Spacer(Modifier.height(4.dp))
            ConnectionTimer(state.connectedSince, state.selectedServer?.name)
        }

        // The same error string also reaches DevicesSheet, which repeats it there only when it
        // mentions "limit".
        if (state.error != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                state.error, modifier = Modifier.fillMaxWidth(),
                color = LabuDanger, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(28.dp))
        Text("SERVER LOCATION", color = LabuMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))

        // Server list
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(state.servers) { s ->
                ServerRow(
                    server = s,
                    selected = state.selectedServer?.id == s.id,
                    onClick = { actions.onSelectServer(s.id) },
                )
            }
        }

        TextButton(onClick = actions.onLogout, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("Sign out", color = LabuMuted)
        }
    }
}

/** Ticking session timer shown while connected: "Frankfurt · 00:02:14". */
@Composable
private fun ConnectionTimer(since: Long?, name: String?) {
    // Holds the last sampled wall-clock time; updating it each second is what causes
    // recomposition.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The effect is keyed on since, so a new connection start restarts it. since is a fixed
    // parameter inside the block, so when it is null the loop never runs and the clock stays at
    // 00:00:00. Otherwise the loop runs until the effect is cancelled.
    LaunchedEffect(since) {
        while (since != null) {
            now = System.currentTimeMillis()
            // delay is cancellable, so the loop stops as soon as the composable leaves or since
            // changes.
            delay(1000)
        }
    }
    // The value is whole seconds: a 134500 ms gap gives 134. The clamp at zero keeps the clock
    // from showing negative values if since is later than the device clock.
    val elapsed = if (since == null) 0L else ((now - since) / 1000).coerceAtLeast(0)
    val h = elapsed / 3600
    // Tracing 134 seconds: h = 0, m = 134 % 3600 / 60 = 2, s = 134 % 60 = 14, which gives
    // "00:02:14". %02d sets only a minimum width, so 100 or more hours print in full.
    val m = (elapsed % 3600) / 60
    val s = elapsed % 60
    val clock = "%02d:%02d:%02d".format(h, m, s)
    // Without a server name, only the clock is shown.
    val text = if (name != null) "$name · $clock" else clock
    Text(text, modifier = Modifier.fillMaxWidth(), color = LabuMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
}

@Composable
private fun PlanBadge(plan: String) {
    // The match is exact and case-sensitive, so any other value, including "premium", shows FREE.
    val premium = plan == "PREMIUM"
    Box(
        Modifier.clip(RoundedCornerShape(999.dp))
            .background(if (premium) LabuAccent else LabuPanel)
            .padding(horizontal = 12.dp, vertical = 5.dp),
    ) {
        Text(
            if (premium) "PREMIUM" else "FREE",
            color = if (premium) Color(0xFF07130C) else LabuMuted,
            fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun ConnectButton(state: UiState, onConnect: () -> Unit, onDisconnect: () -> Unit) {
    // ERROR and DISCONNECTED both count as not connected, so a tap in either state calls
    // onConnect, which makes it a retry after a failure.
    val connected = state.vpnStatus == VpnStatus.CONNECTED
    val busy = state.vpnStatus == VpnStatus.CONNECTING

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // While CONNECTING the button is disabled, so a connection attempt cannot be cancelled
        // from here.
        Button(
            onClick = { if (connected) onDisconnect() else onConnect() },
            enabled = !busy,
            modifier = Modifier.size(180.dp),
            shape = androidx.compose.foundation.shape.CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (connected) LabuAccent else LabuPanel,
                contentColor = if (connected) Color(0xFF07130C) else LabuText,
            ),
            border = if (connected) null else BorderStroke(2.dp, LabuAccent),
        ) {
            if (busy) CircularProgressIndicator(color = LabuAccent, strokeWidth = 3.dp)
            else Text(
                text = if (connected) "TAP TO\nDISCONNECT" else "TAP TO\nCONNECT",
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun ServerRow(server: Server, selected: Boolean, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LabuPanel),
        border = BorderStroke(if (selected) 1.5.dp else 1.dp, if (selected) LabuAccent else LabuBorder),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(flagEmoji(server.countryCode), fontSize = 24.sp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(server.name, color = LabuText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(server.city, color = LabuMuted, fontSize = 12.sp)
            }
            // The dot shows server.online only; an offline server can still be tapped and
            // selected.
            Box(
                Modifier.size(10.dp).clip(androidx.compose.foundation.shape.CircleShape)
                    .background(if (server.online) LabuAccent else LabuMuted),
            )
        }
    }
}

/**
 * This when is an exhaustive expression with no else, so adding a VpnStatus value will not compile
 * until it is handled here. statusColor has an else and would not flag a new value.
 */
private fun statusText(status: VpnStatus): String = when (status) {
    VpnStatus.CONNECTED -> "Connected — you're protected"
    VpnStatus.CONNECTING -> "Connecting…"
    VpnStatus.ERROR -> "Connection failed"
    VpnStatus.DISCONNECTED -> "Not connected"
}

/**
 * CONNECTING and DISCONNECTED both fall into else and use the muted color.
 */
private fun statusColor(status: VpnStatus): Color = when (status) {
    VpnStatus.CONNECTED -> LabuAccent
    VpnStatus.ERROR -> LabuDanger
    else -> LabuMuted
}

/** Converts "DE" → 🇩🇪 using regional-indicator code points. */
private fun flagEmoji(code: String): String {
    // Any code that is not exactly two characters, including an empty one, gets the globe.
    if (code.length != 2) return "🌐"
    val upper = code.uppercase()
    // Each letter is shifted from 'A' (0x41) into the Unicode regional-indicator block that starts
    // at 0x1F1E6. For example, 'D' (0x44) becomes 0x1F1E9 and 'E' becomes 0x1F1EA. Only the
    // letters A to Z land in that block.
    val first = Character.codePointAt(upper, 0) - 0x41 + 0x1F1E6
    val second = Character.codePointAt(upper, 1) - 0x41 + 0x1F1E6
    // These code points lie above 0xFFFF, so toChars returns a surrogate pair for each letter.
    return String(Character.toChars(first)) + String(Character.toChars(second))
}

@Composable
fun UpgradeSheet(offers: List<Offer>, onBuy: (Offer) -> Unit, onClose: () -> Unit) {
    // Back and outside taps call onClose, the same callback as "Maybe later", so the caller must
    // clear showUpgrade in both cases.
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)).background(LabuPanel)
                .border(1.dp, LabuBorder, RoundedCornerShape(20.dp)).padding(24.dp),
        ) {
            Text("Go Premium", color = LabuText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Unlock all locations at top speed, up to 5 devices, ad & tracker blocking, and priority support.",
                color = LabuMuted, fontSize = 14.sp,
            )
            Spacer(Modifier.height(20.dp))

            if (offers.isEmpty()) {
                Text(
                    "Plans are loading… If this stays empty, subscriptions aren't set up in Google Play yet.",
                    color = LabuMuted, fontSize = 13.sp,
                )
            } else {
                // Only a period of exactly "year" counts as yearly; every other value is labelled
                // Monthly and gets the plain border.
                offers.forEach { offer ->
                    val yearly = offer.period == "year"
                    Card(
                        onClick = { onBuy(offer) }, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = LabuPanel),
                        border = BorderStroke(if (yearly) 1.5.dp else 1.dp, if (yearly) LabuAccent else LabuBorder),
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(if (yearly) "Yearly" else "Monthly", color = LabuText,
                                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                    if (yearly) {
                                        Spacer(Modifier.width(8.dp))
                                        Box(
                                            Modifier.clip(RoundedCornerShape(999.dp)).background(LabuAccent)
                                                .padding(horizontal = 8.dp, vertical = 2.dp),
                                        ) { Text("BEST VALUE", color = Color(0xFF07130C), fontSize = 9.sp, fontWeight = FontWeight.Bold) }
                                    }
                                }
                                // The price and period strings are shown exactly as the Offer
                                // holds them.
                                Text("${offer.price} / ${offer.period}", color = LabuMuted, fontSize = 13.sp)
                            }
                            Text("Choose", color = LabuAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            Spacer(Modifier.height(6.dp))
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Maybe later", color = LabuMuted)
            }
        }
    }
}

@Composable
private fun DevicesSheet(
    devices: List<DeviceResponse>,
    thisDeviceId: Int,
    plan: String,
    error: String?,
    onRemove: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // The limit is used only for display; nothing in this dialog stops a device from being added
    // or removed. A Free plan with two devices reads "2 of 1 used".
    val limit = if (plan == "PREMIUM") 5 else 1
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(LabuPanel)
                .border(1.dp, LabuBorder, RoundedCornerShape(18.dp))
                .padding(22.dp),
        ) {
            Text("Your devices", color = LabuText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "${devices.size} of $limit used on your ${if (plan == "PREMIUM") "Premium" else "Free"} plan. " +
                    "Remove a device to use Labu VPN somewhere else.",
                color = LabuMuted, fontSize = 13.sp,
            )
            // Only errors containing "limit", in any letter case, are repeated in the dialog;
            // other errors stay on the home screen behind it.
            if (error != null && error.contains("limit", ignoreCase = true)) {
                Spacer(Modifier.height(10.dp))
                Text(error, color = LabuDanger, fontSize = 13.sp)
            }
            Spacer(Modifier.height(16.dp))
            // Every row, including the current device's own row, has a Remove button that passes
            // the device id to onRemove.
            devices.forEach { d ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(platformEmoji(d.platform), fontSize = 22.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(d.name, color = LabuText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            // The badge marks the row whose id equals thisDeviceId.
                            if (d.id == thisDeviceId) {
                                Spacer(Modifier.width(8.dp))
                                Box(
                                    Modifier.clip(RoundedCornerShape(999.dp)).background(LabuAccent)
                                        .padding(horizontal = 8.dp, vertical = 2.dp),
                                ) { Text("This device", color = Color(0xFF07130C), fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                            }
                        }
                        // Only the first character is capitalized, so "android" shows as "Android"
                        // and "macos" as "Macos".
                        Text(
                            d.platform.replaceFirstChar { it.uppercase() },
                            color = LabuMuted, fontSize = 12.sp,
                        )
                    }
                    TextButton(onClick = { onRemove(d.id) }) {
                        Text("Remove", color = LabuDanger)
                    }
                }
            }
            // This message is the only content after the loop when the list is empty.
            if (devices.isEmpty()) {
                Text("No devices registered yet.", color = LabuMuted, fontSize = 14.sp,
                    modifier = Modifier.padding(vertical = 12.dp))
            }
            Spacer(Modifier.height(10.dp))
            // Done calls onClose, the same as dismissing the dialog, so the caller clears
            // showDevices either way.
            Button(
                onClick = onClose, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LabuPanel, contentColor = LabuText),
                border = BorderStroke(1.dp, LabuBorder),
            ) { Text("Done") }
        }
    }
}

/**
 * The name is lowercased before matching, so "Android" and "ANDROID" map alike. Android and iOS
 * share the phone emoji, Windows and macOS share the laptop emoji, and any unknown platform gets
 * the desktop emoji.
 */
private fun platformEmoji(platform: String): String = when (platform.lowercase()) {
    "android" -> "📱"
    "ios" -> "📱"
    "windows" -> "💻"
    "macos" -> "💻"
    "linux" -> "🐧"
    else -> "🖥️"
}
