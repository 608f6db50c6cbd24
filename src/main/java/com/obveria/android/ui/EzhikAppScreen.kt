/*
 * The app's one screen: the home with the mascot, the state's title and its action button, and
 * over it the routing sheet, the account sheet and the promo sheet. Everything shown comes from
 * AppController.state; every control calls the controller or the activity's callbacks.
 */
package com.obveria.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obveria.android.AppController
import com.obveria.android.ConnectionState
import com.obveria.android.NoticeContext
import com.obveria.android.R
import com.obveria.android.UiState
import com.obveria.android.core.DomainRule
import com.obveria.android.core.DomainRuleException
import com.obveria.android.core.ProtocolMode
import com.obveria.android.core.RoutingMode
import com.obveria.android.vpn.TunnelManager
import kotlinx.coroutines.delay

/**
 * Root composable of the screen. onConnect is called with false by the main action button in the
 * OFF and OFFLINE states, and with true by the extra button shown while state.pendingRoutingApply
 * is set. What the flag means is left to the caller.
 */
@Composable
fun EzhikAppScreen(
    controller: AppController,
    onSignIn: () -> Unit,
    onConnect: (Boolean) -> Unit,
) {
    // Every new value of controller.state recomposes the screen, so the sheets and Home always
    // draw from the latest UiState.
    val state by controller.state.collectAsState()
    // Signing in or out closes any open sheet.
    var sheet by remember(state.signedIn) { mutableStateOf(ActiveSheet.NONE) }
    // Every composable here reads the same colour set from LocalEzhikColors, so light and dark
    // themes switch without passing colours down.
    val colors = LocalEzhikColors.current
    // Text and icons that set no colour of their own follow the theme's text colour, light or dark.
    CompositionLocalProvider(LocalContentColor provides colors.text) {
        Box(Modifier.fillMaxSize().background(colors.bg).systemBarsPadding()) {
            // Branch order gives priority. The promo sheet is driven by state.showPromoSheet and
            // wins over the local sheet choice. For example, from the account sheet, "Promo code"
            // calls setShowPromo(true) and PromoSheet replaces it. Closing PromoSheet calls
            // setShowPromo(false), and because sheet is still ACCOUNT, the account sheet comes
            // back.
            when {
                state.showPromoSheet -> PromoSheet(state, controller)
                // Both local sheets get a close callback that sets sheet back to NONE, which falls
                // through to Home.
                sheet == ActiveSheet.ROUTING -> RoutingSheet(state, controller) { sheet = ActiveSheet.NONE }
                sheet == ActiveSheet.ACCOUNT -> AccountSheet(state, controller) { sheet = ActiveSheet.NONE }
                else -> Home(state, controller, onSignIn, onConnect) { sheet = it }
            }
        }
    }
}

/**
 * Home maps the single ConnectionState to the mascot, title, subtitle and the meaning of the main
 * button. Sheets are opened only through openSheet, which changes the parent's local sheet value.
 */
@Composable
private fun Home(
    state: UiState,
    controller: AppController,
    onSignIn: () -> Unit,
    onConnect: (Boolean) -> Unit,
    openSheet: (ActiveSheet) -> Unit,
) {
    val colors = LocalEzhikColors.current
    val connectionState = state.connectionState
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.brand_app_icon), null, Modifier.size(28.dp))
            Box(Modifier.padding(start = 8.dp).weight(1f)) { EzhikAppSingletons.brandTitle() }
            if (state.signedIn) {
                IconButton(onClick = { openSheet(ActiveSheet.ACCOUNT) }) {
                    Icon(Icons.Filled.AccountCircle, Copy.t("Account", "Аккаунт"), tint = colors.text2)
                }
            }
        }
        // mascotFor gives each ConnectionState one drawable, and some states share a drawable.
        Image(painterResource(mascotFor(connectionState)), null, Modifier.padding(top = 24.dp).size(140.dp))
        Text(Copy.title(connectionState), color = colors.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        // ObveRiaService sets STAGE_FALLBACK when it moves on to VLESS after an earlier transport.
        // That stage replaces the normal subtitle for the current state.
        val subtitle = if (state.tunnel.connectingStage == TunnelManager.STAGE_FALLBACK) {
            Copy.connectingFallback()
        } else {
            Copy.subtitle(connectionState)
        }
        Text(subtitle, color = colors.text2, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
        // ConnectedDetails runs its one-second clock only while it is composed, that is, only in
        // the ON state.
        if (connectionState == ConnectionState.ON) ConnectedDetails(state)
        // Notices raised with NoticeContext.PROMO are left for PromoSheet to show. Any other
        // notice appears here in the danger colour. A null noticeCode shows nothing.
        state.noticeCode?.takeIf { state.noticeContext != NoticeContext.PROMO }?.let {
            Text(Copy.errorMessage(it), color = colors.danger, modifier = Modifier.padding(top = 12.dp))
        }
        // The same button does something different in each state. RECONNECTING and STOPPING do
        // nothing, and enabled is also gated by state.actionDisabled, which the controller
        // computes.
        Button(
            onClick = {
                when (connectionState) {
                    ConnectionState.SIGNED_OUT -> onSignIn()
                    // OFFLINE is treated like OFF: a tap asks the caller to connect, with the flag
                    // false.
                    ConnectionState.OFF, ConnectionState.OFFLINE -> onConnect(false)
                    ConnectionState.CONNECTING -> controller.cancelConnect()
                    ConnectionState.ON -> controller.disconnect()
                    // In NO_ACCESS the button opens the promo sheet through the controller instead
                    // of connecting.
                    ConnectionState.NO_ACCESS -> controller.setShowPromo(true)
                    ConnectionState.CHECKING, ConnectionState.PAUSED -> controller.refresh()
                    ConnectionState.RECONNECTING, ConnectionState.STOPPING -> Unit
                }
            },
            enabled = !state.actionDisabled,
            modifier = Modifier.padding(top = 20.dp).fillMaxWidth(),
        ) { Text(Copy.actionTitle(connectionState)) }
        // This second button calls onConnect(true). Its label comes from EzhikAppSingletons.
        if (state.pendingRoutingApply) {
            Button(onClick = { onConnect(true) }, content = EzhikAppSingletons.applyButtonLabel)
        }
        // The routing row shows only when signed in. The whole padded row is the click target, and
        // its text is the routing policy's title.
        if (state.signedIn) {
            Row(
                Modifier.padding(top = 16.dp).fillMaxWidth().background(colors.sunk)
                    .clickable { openSheet(ActiveSheet.ROUTING) }.padding(16.dp),
            ) { Text(Copy.directTitle(state.routingPolicy), color = colors.text) }
        }
    }
}

/**
 * ConnectedDetails shows the elapsed connection time, traffic counters and a caption for the VLESS
 * transport.
 */
@Composable
private fun ConnectedDetails(state: UiState) {
    val colors = LocalEzhikColors.current
    // produceState starts at the current time and updates now every second. Its loop is cancelled
    // when ConnectedDetails leaves composition, so it never outlives the ON state.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    // With no connectedAtEpochMs, since equals now and the duration shown is 0. Example:
    // connectedAtEpochMs 1 000 and now 66 000 give 65 000 ms to formatDuration.
    val since = state.tunnel.connectedAtEpochMs ?: now
    Text(Copy.formatDuration(now - since), color = colors.text, modifier = Modifier.padding(top = 8.dp))
    val status = state.tunnel.routingStatus
    // routingStatus can be null before the first status arrives, so formatBytes is passed null for
    // both counters.
    Text("↓ ${Copy.formatBytes(status?.receivedBytes)}  ↑ ${Copy.formatBytes(status?.sentBytes)}", color = colors.text2)
    // The warning caption appears only while the service reports VLESS as the active transport.
    if (state.tunnel.activeTransport == TunnelManager.TRANSPORT_VLESS) {
        Text(Copy.backupChannelCaption(), color = colors.warning)
    }
}

/**
 * Sheet is not a modal: it is a full-size scrolling column that replaces Home. Content comes first
 * with 8 dp spacing, and the close button sits at the end.
 */
@Composable
private fun Sheet(onClose: () -> Unit, closeLabel: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalEzhikColors.current
    Column(
        Modifier.fillMaxSize().background(colors.surface).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
        TextButton(onClick = onClose) { Text(closeLabel) }
    }
}

/**
 * The routing sheet holds the new-site text and the last rule error as local state. Both are lost
 * when the sheet closes.
 */
@Composable
private fun RoutingSheet(state: UiState, controller: AppController, onClose: () -> Unit) {
    val colors = LocalEzhikColors.current
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // edit runs a controller change. If change throws DomainRuleException, error takes that
    // exception's code. If change returns, error is cleared. Any other exception type passes
    // through.
    fun edit(change: () -> Unit) {
        error = try {
            change()
            null
        } catch (failure: DomainRuleException) {
            failure.code
        }
    }
    Sheet(onClose, Copy.t("Done", "Готово")) {
        Text(Copy.directTitle(state.routingPolicy), color = colors.text, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per RoutingMode entry. ALL is labelled "All" and every other mode
            // "Smart".
            RoutingMode.entries.forEach { mode ->
                FilterChip(
                    selected = state.routingPolicy.mode == mode,
                    onClick = { edit { controller.updateRoutingMode(mode) } },
                    label = { Text(if (mode == RoutingMode.ALL) Copy.t("All", "Всё") else Copy.t("Smart", "Умный")) },
                )
            }
        }
        // Each rule row has a switch and a delete button. Both go through edit, so a rejected
        // change shows its code instead of failing silently.
        state.routingPolicy.rules.forEach { rule ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(Copy.ruleTitle(rule), color = colors.text)
                    Text(Copy.ruleSubtitle(rule), color = colors.text3, fontSize = 12.sp)
                }
                Switch(checked = rule.enabled, onCheckedChange = { edit { controller.toggleRule(rule.id, it) } })
                IconButton(onClick = { edit { controller.deleteRule(rule.id) } }) {
                    Icon(Icons.Filled.Delete, Copy.t("Delete ${rule.hostname}", "Удалить ${rule.hostname}"))
                }
            }
        }
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = EzhikAppSingletons.linkPlaceholder)
        // DomainRule.parseSite runs inside edit. If parsing or upsertRule throws, the line that
        // clears text is skipped, so the typed site stays for correction.
        Button(onClick = {
            edit {
                controller.upsertRule(DomainRule.parseSite(text))
                text = ""
            }
        }) { Text(Copy.t("Add", "Добавить")) }
        // error holds a code, not text, and errorMessage turns it into the message shown.
        error?.let { Text(Copy.errorMessage(it), color = colors.danger) }
        // The row click and the radio button both call updateProtocolMode. These calls are not
        // wrapped in edit, so a thrown DomainRuleException is not caught here.
        ProtocolMode.entries.forEach { mode ->
            Row(
                Modifier.fillMaxWidth().clickable { controller.updateProtocolMode(mode) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = state.protocolMode == mode, onClick = { controller.updateProtocolMode(mode) })
                Column {
                    Text(Copy.protocolLabel(mode), color = colors.text)
                    Text(Copy.protocolCaption(mode), color = colors.text3, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * The account sheet shows access, days left, devices and the account actions.
 */
@Composable
private fun AccountSheet(state: UiState, controller: AppController, onClose: () -> Unit) {
    val colors = LocalEzhikColors.current
    Sheet(onClose, Copy.t("Close", "Закрыть")) {
        Text(Copy.accessTitle(state.account), color = colors.text, fontWeight = FontWeight.SemiBold)
        // When daysLeft returns a blank string, its line is omitted.
        Copy.daysLeft(state.account).takeIf { it.isNotBlank() }?.let { Text(it, color = colors.text2) }
        Text(Copy.devicesText(state.account), color = colors.text2)
        state.devices.forEach { device ->
            val mark = if (device.id == state.currentDeviceId) " · ${Copy.t("this device", "это устройство")}" else ""
            Text(device.name + mark, color = colors.text)
        }
        Button(onClick = { controller.refresh() }) { Text(Copy.t("Refresh", "Обновить")) }
        // Promo is opened through controller state, so PromoSheet takes over this sheet. The
        // account sheet returns when PromoSheet closes.
        Button(onClick = { controller.setShowPromo(true) }) { Text(Copy.t("Promo code", "Промокод")) }
        Button(onClick = {
            controller.signOut()
            onClose()
        }) { Text(Copy.t("Sign out", "Выйти")) }
    }
}

/**
 * PromoSheet shows the redeem form until the controller records a new success. After that it shows
 * the success view until the sheet is closed.
 */
@Composable
private fun PromoSheet(state: UiState, controller: AppController) {
    val colors = LocalEzhikColors.current
    // The revision is remembered once, when the sheet enters composition. Example: opened at
    // revision 3, a successful redeem raises it to 4, and 4 > 3 switches to the success view. A
    // success from an earlier opening does not show again, because reopening captures the new
    // value.
    val openedRevision = remember { state.promoSuccessRevision }
    var code by remember { mutableStateOf("") }
    Sheet({ controller.setShowPromo(false) }, Copy.t("Close", "Закрыть")) {
        if (state.promoSuccessRevision > openedRevision) {
            Image(painterResource(R.drawable.mascot_success), null, Modifier.size(140.dp))
            Text(Copy.t("Promo code applied", "Промокод активирован"), color = colors.text, fontWeight = FontWeight.SemiBold)
            Text(Copy.accessTitle(state.account), color = colors.text2)
            Button(onClick = { controller.setShowPromo(false) }, content = EzhikAppSingletons.greatButtonLabel)
        } else {
            Text(Copy.t("Promo code", "Промокод"), color = colors.text, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), singleLine = true)
            // The code is passed exactly as typed. Redeem is disabled while state.busy is set, so
            // repeated taps cannot overlap.
            Button(onClick = { controller.redeemPromo(code) }, enabled = !state.busy) {
                Text(Copy.t("Redeem", "Активировать"))
            }
            // Only notices tagged NoticeContext.PROMO appear here, which is the same split Home
            // applies in reverse.
            state.noticeCode?.takeIf { state.noticeContext == NoticeContext.PROMO }?.let {
                Text(Copy.errorMessage(it), color = colors.danger)
            }
        }
    }
}

/**
 * Pairs of states share a mascot: OFF and PAUSED, CONNECTING and STOPPING, NO_ACCESS and CHECKING.
 */
private fun mascotFor(state: ConnectionState): Int = when (state) {
    ConnectionState.SIGNED_OUT -> R.drawable.mascot_walking
    ConnectionState.OFF, ConnectionState.PAUSED -> R.drawable.mascot_sleeping_head
    ConnectionState.CONNECTING, ConnectionState.STOPPING -> R.drawable.mascot_connecting
    ConnectionState.RECONNECTING -> R.drawable.mascot_reconnecting
    ConnectionState.ON -> R.drawable.mascot_connected
    ConnectionState.OFFLINE -> R.drawable.mascot_offline
    ConnectionState.NO_ACCESS, ConnectionState.CHECKING -> R.drawable.mascot_happy_head
}
