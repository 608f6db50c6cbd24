/*
 * Holds the app's whole screen state in one StateFlow and drives sign-in, account refresh, VPN
 * connect and disconnect, promo redemption and routing or protocol settings against ControlApi,
 * SecretVault, AuthSession and TunnelManager. Public methods check guards on the current state,
 * then run their suspend work through launchOp, which allows one operation at a time through the
 * busy flag and turns failures into notice codes via handleError. Tunnel phase comes in from
 * TunnelManager.state, collected from construction onward. Preview mode swaps network and tunnel
 * calls for demo data. Calls must keep an order: startSignIn before handleAuthCallback, and
 * prepareConnect before onVpnPermissionResult whenever it returned an Intent.
 */
package com.obveria.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.obveria.android.core.AccessState
import com.obveria.android.core.Account
import com.obveria.android.core.AuthSession
import com.obveria.android.core.ControlApi
import com.obveria.android.core.ControlFailure
import com.obveria.android.core.Credential
import com.obveria.android.core.DeviceItem
import com.obveria.android.core.DomainRule
import com.obveria.android.core.LoginAttempt
import com.obveria.android.core.ProtocolMode
import com.obveria.android.core.RoutingMode
import com.obveria.android.core.RoutingPolicy
import com.obveria.android.core.RoutingStatus
import com.obveria.android.core.SecretVault
import com.obveria.android.vpn.TunnelManager
import com.obveria.android.vpn.TunnelPhase
import com.obveria.android.vpn.TunnelRuntimeState
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * All work runs on one scope bound to the main dispatcher, so state reads followed by updates in
 * one method see no interleaving from other coroutines between suspension points.
 */
class AppController(
    private val context: Context,
    internal val vault: SecretVault,
    internal val authSession: AuthSession,
) {
    /**
     * SupervisorJob keeps the tunnel collector started in init running even when another launched
     * coroutine fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Holds the job most recently started by launchOp or previewToggleConnect and is overwritten
     * on each launch; cancelConnect cancels whatever it points to.
     */
    private var operationJob: Job? = null
    /**
     * Set by startSignIn and consumed exactly once by handleAuthCallback; a callback that arrives
     * with no pending attempt is ignored.
     */
    private var pendingLogin: LoginAttempt? = null
    /**
     * Makes restoreIfNeeded run at most once; configurePreview also sets it so demo data is never
     * overwritten by a restore.
     */
    private var restored = false
    /**
     * Carries the reconnect flag across the system VPN consent dialog, from prepareConnect to
     * onVpnPermissionResult.
     */
    private var pendingReconnectAfterPermission = false

    /**
     * Mirrors every TunnelManager state into UiState.tunnel through TunnelStateCollector for the
     * controller's lifetime, so UI code reads a single flow.
     */
    init {
        scope.launch {
            TunnelManager.state.collect(TunnelStateCollector(this@AppController))
        }
    }

    /**
     * Does not go through launchOp: it sets busy itself, so any launchOp call made while the
     * restore runs returns without doing anything.
     */
    fun restoreIfNeeded() {
        if (restored || _state.value.previewMode) return
        restored = true
        scope.launch {
            _state.update { it.copy(busy = true) }
            try {
                // A null credential means no stored session; then any tunnel still owned by a user
                // is stopped through reconcileTunnelOwnership(null).
                val credential = authSession.restore()
                if (credential != null) {
                    val routingPolicy = vault.readRoutingPolicy(credential.userId)
                    val protocolMode = vault.readProtocolMode(credential.userId)
                    val deviceIdentity = vault.readDeviceIdentity(credential.userId)
                    _state.update {
                        it.copy(
                            credential = credential,
                            currentDeviceId = deviceIdentity?.id,
                            routingPolicy = routingPolicy,
                            protocolMode = protocolMode,
                        )
                    }
                    // Stops a tunnel left running for a different user before the account is
                    // fetched for this one.
                    reconcileTunnelOwnership(credential.userId)
                    refreshAccountInternal(credential)
                } else {
                    reconcileTunnelOwnership(null)
                }
            } catch (error: Exception) {
                handleError(error, NoticeContext.ACCOUNT)
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * A new attempt replaces any earlier pending one, so only the callback for the latest returned
     * URI can complete.
     */
    fun startSignIn(): Uri {
        val attempt = LoginAttempt.create()
        pendingLogin = attempt
        _state.update { it.copy(noticeCode = null) }
        return attempt.authorizeUri()
    }

    fun handleAuthCallback(uri: Uri) {
        val attempt = pendingLogin ?: return
        // Cleared before the launch, so a repeated callback for the same attempt finds nothing and
        // returns.
        pendingLogin = null
        launchOp(NoticeContext.ACCOUNT) {
            completeAuthCallback(attempt, uri)
        }
    }

    fun refresh() {
        val credential = _state.value.credential ?: return
        // Skipped while another operation runs, in preview, or before a sign-in has set signedIn.
        if (!_state.value.signedIn || _state.value.busy || _state.value.previewMode) return
        launchOp(NoticeContext.ACCOUNT) { refreshAccountInternal(credential) }
    }

    /**
     * Returns the system consent Intent when VPN permission is still needed; the caller must show
     * it and pass the outcome to onVpnPermissionResult. A null result means connecting has already
     * begun, or the preview was toggled.
     */
    fun prepareConnect(reconnect: Boolean = false): Intent? {
        if (_state.value.previewMode) {
            previewToggleConnect(reconnect)
            return null
        }
        val intent = TunnelManager.prepareVpnIntent(context)
        if (intent != null) {
            pendingReconnectAfterPermission = reconnect
            return intent
        }
        connectInternal(reconnect)
        return null
    }

    fun onVpnPermissionResult(granted: Boolean) {
        // A denied consent only posts a connection notice; the saved reconnect flag stays until
        // the next grant.
        if (!granted) {
            _state.update {
                it.copy(
                    noticeCode = "vpn_permission_denied",
                    noticeContext = NoticeContext.CONNECTION,
                )
            }
            return
        }
        val reconnect = pendingReconnectAfterPermission
        pendingReconnectAfterPermission = false
        connectInternal(reconnect)
    }

    /**
     * Runs the full connect sequence: optional stop for a reconnect, account refresh and access
     * check, device registration, plan polling, protocol checks, then TunnelManager.startTunnel.
     * Every failure goes to handleError with the CONNECTION context.
     */
    private fun connectInternal(reconnect: Boolean) {
        launchOp(NoticeContext.CONNECTION) {
            val credential = _state.value.credential ?: throw ControlFailure("sign_in_required")
            val api = ControlApi(credential.userId, authSession)
            _state.update { it.copy(connecting = true, applyingRouting = reconnect, noticeCode = null) }
            try {
                if (reconnect) {
                    // For a reconnect the running tunnel is stopped first and the coroutine waits
                    // 400 ms before continuing.
                    TunnelManager.stopTunnel(context, vault)
                    delay(400)
                }
                refreshAccountInternal(credential)
                // The account was just refreshed, but the check reads the state's activeAccess
                // flag, which must already be true or the connect ends with forbidden.
                if (!_state.value.activeAccess) throw ControlFailure("forbidden")
                val identity = vault.getOrCreateDeviceIdentity(credential.userId)
                val deviceName = androidDeviceName()
                val registered = api.registerDevice(identity, deviceName)
                // Replaces any listed device with the same id by the freshly registered entry,
                // which goes to the end of the list.
                _state.update {
                    it.copy(
                        devices = it.devices
                            .filterNot { item -> item.id == identity.id }
                            .plus(registered.device),
                        currentDeviceId = identity.id,
                    )
                }
                var plan = api.connectionPlan(identity.id)
                // Polls once a second while the plan is pending; a plan still pending after about
                // 30 polls, 30 seconds in all, ends with node_unavailable.
                val deadline = System.currentTimeMillis() + 30_000L
                while (plan.state == "pending") {
                    if (System.currentTimeMillis() >= deadline) throw ControlFailure("node_unavailable")
                    delay(1_000)
                    plan = api.connectionPlan(identity.id)
                }
                // VLESS mode needs plan.vless and WIREGUARD mode needs plan.profile; any other
                // mode accepts either. For example, AUTO with only a profile passes, while a plan
                // with neither always ends with invalid_response.
                val protocolMode = _state.value.protocolMode
                if (protocolMode == ProtocolMode.VLESS && plan.vless == null) {
                    throw ControlFailure("vless_unavailable")
                }
                if (protocolMode == ProtocolMode.WIREGUARD && plan.profile == null) {
                    throw ControlFailure("node_unavailable")
                }
                if (plan.profile == null && plan.vless == null) {
                    throw ControlFailure("invalid_response")
                }
                val mappingKey = vault.getOrCreateMappingKey(credential.userId)
                val policy = _state.value.routingPolicy
                TunnelManager.startTunnel(
                    context = context,
                    vault = vault,
                    userId = credential.userId,
                    identity = identity,
                    profile = plan.profile,
                    vless = plan.vless,
                    protocolMode = protocolMode,
                    policy = policy,
                    mappingKey = mappingKey,
                )
            } finally {
                // Runs on success, failure and cancellation alike, so the connecting flags never
                // stay set after the operation ends.
                _state.update { it.copy(connecting = false, cancelling = false, applyingRouting = false) }
            }
        }
    }

    fun cancelConnect() {
        val current = _state.value
        // Acts only while a connect is under way, either in this controller or in the tunnel
        // itself; the cancelling flag stops a second tap from repeating the work.
        if (!current.connecting && current.tunnel.phase != TunnelPhase.CONNECTING) return
        if (current.cancelling) return
        _state.update { it.copy(cancelling = true) }
        // The cancelled job ends in launchOp's CancellationException branch, which posts no
        // notice, and its finally block clears the connecting flags again.
        operationJob?.cancel()
        if (!current.previewMode) TunnelManager.stopTunnel(context, vault)
        _state.update {
            it.copy(busy = false, connecting = false, cancelling = false, applyingRouting = false)
        }
    }

    fun disconnect() {
        if (_state.value.previewMode) {
            // In preview, disconnecting just resets the fake tunnel state and the connected flag.
            _state.update { it.copy(tunnel = TunnelRuntimeState(), noticeCode = null, previewConnected = false) }
            return
        }
        launchOp(NoticeContext.CONNECTION) {
            TunnelManager.stopTunnel(context, vault)
        }
    }

    fun setShowPromo(show: Boolean) {
        _state.update { it.copy(showPromoSheet = show) }
    }

    fun redeemPromo(rawCode: String) {
        val current = _state.value
        if (current.busy) return
        // Input is trimmed and upper-cased before the check, so " abc-123 " becomes "ABC-123" (7
        // characters) and passes, while "ab1" fails the 6 to 64 length rule and only posts
        // promo_format.
        val code = rawCode.trim().uppercase(Locale.US)
        if (!code.matches(Regex("^[A-Z0-9_-]{6,64}$"))) {
            _state.update {
                it.copy(noticeCode = "promo_format", noticeContext = NoticeContext.PROMO)
            }
            return
        }
        if (current.previewMode) {
            val now = System.currentTimeMillis() / 1000L
            val base = current.account?.grantExpiresAt ?: now
            // Adds 90 days (7,776,000 seconds) to the later of the current expiry and now, so a
            // lapsed grant extends from today and a running grant extends from its end.
            val nextExpiresAt = max(base, now) + 90 * 24 * 60 * 60
            _state.update {
                it.copy(
                    account = (it.account ?: Account("1", AccessState.ACTIVE, nextExpiresAt, 1, 5))
                        .copy(access = AccessState.ACTIVE, grantExpiresAt = nextExpiresAt),
                    noticeCode = null,
                    promoSuccessRevision = it.promoSuccessRevision + 1,
                )
            }
            return
        }
        launchOp(NoticeContext.PROMO) {
            val credential = _state.value.credential ?: throw ControlFailure("sign_in_required")
            val api = ControlApi(credential.userId, authSession)
            val account = api.redeemPromo(code)
            _state.update {
                it.copy(
                    account = account,
                    noticeCode = null,
                    promoSuccessRevision = it.promoSuccessRevision + 1,
                )
            }
        }
    }

    fun updateRoutingMode(mode: RoutingMode) {
        // All routing edits build a new policy through withUpdated and hand it to
        // saveRoutingPolicy.
        val policy = _state.value.routingPolicy.withUpdated(mode = mode)
        saveRoutingPolicy(policy)
    }

    /**
     * Saved for the signed-in user outside preview, but the state is always updated;
     * connectInternal reads the mode from state when it starts a tunnel.
     */
    fun updateProtocolMode(mode: ProtocolMode) {
        val current = _state.value
        if (!current.previewMode) {
            current.credential?.userId?.let { vault.writeProtocolMode(it, mode) }
        }
        _state.update { it.copy(protocolMode = mode) }
    }

    fun toggleRule(ruleId: String, enabled: Boolean) {
        // An unknown id leaves the rules unchanged, yet the policy is still saved.
        val rules = _state.value.routingPolicy.rules.map {
            if (it.id == ruleId) it.copy(enabled = enabled) else it
        }
        saveRoutingPolicy(_state.value.routingPolicy.withUpdated(rules = rules))
    }

    fun upsertRule(rule: DomainRule) {
        val current = _state.value.routingPolicy.rules
        // An existing id is replaced in place and keeps its position; a new id is appended at the
        // end.
        val next = if (current.any { it.id == rule.id }) {
            current.map { if (it.id == rule.id) rule else it }
        } else {
            current + rule
        }
        saveRoutingPolicy(_state.value.routingPolicy.withUpdated(rules = next))
    }

    fun deleteRule(ruleId: String) {
        val next = _state.value.routingPolicy.rules.filterNot { it.id == ruleId }
        saveRoutingPolicy(_state.value.routingPolicy.withUpdated(rules = next))
    }

    /**
     * Writes the policy to the vault under the signed-in user outside preview; with no credential
     * only memory is updated.
     */
    private fun saveRoutingPolicy(policy: RoutingPolicy) {
        val current = _state.value
        if (!current.previewMode) {
            current.credential?.userId?.let { vault.writeRoutingPolicy(it, policy) }
        }
        _state.update { it.copy(routingPolicy = policy) }
    }

    /**
     * Stops the tunnel, deletes this user's stored routing, protocol and mapping data and the
     * saved transports, then tries to revoke the device on the server before ending the session.
     */
    fun signOut() {
        if (_state.value.previewMode) {
            configurePreview("signed-out")
            return
        }
        launchOp(NoticeContext.ACCOUNT) {
            val credential = _state.value.credential
            TunnelManager.stopTunnel(context, vault)
            credential?.let {
                vault.deleteMappingKey(it.userId)
                vault.deleteRoutingPolicy(it.userId)
                vault.deleteProtocolMode(it.userId)
                vault.clearLastGoodTransports()
                val identity = vault.readDeviceIdentity(it.userId)
                // The local device identity is deleted only after a successful revocation, so
                // after a failed revoke the same identity is reused at the next sign-in for this
                // user.
                if (identity != null) {
                    try {
                        ControlApi(it.userId, authSession).revokeDevice(identity.id)
                        vault.deleteDeviceIdentity(it.userId)
                    } catch (_: Exception) {
                        // Revocation failures are ignored; sign-out continues locally.
                    }
                }
            }
            authSession.signOut()
            // Replaces the whole state, dropping account, devices and settings, and keeps only the
            // live tunnel state.
            _state.value = UiState(tunnel = TunnelManager.state.value)
        }
    }


    /**
     * A failure of the account call ends the refresh, but a failed devices call is tolerated: the
     * list becomes empty and devicesUnavailable is set. A connected tunnel is stopped once access is no
     * longer ACTIVE.
     */
    internal suspend fun refreshAccountInternal(cred: Credential) {
        val api = ControlApi(cred.userId, authSession)
        val account = api.account()
        val (devices, failed) = try {
            api.devices() to false
        } catch (_: Exception) {
            emptyList<DeviceItem>() to true
        }
        if (account.access != AccessState.ACTIVE && TunnelManager.state.value.phase == TunnelPhase.CONNECTED) {
            TunnelManager.stopTunnel(context, vault)
        }
        _state.update {
            // Clears only notices raised in the ACCOUNT context, so a pending connection or promo
            // message survives the refresh.
            val notice = if (it.noticeContext == NoticeContext.ACCOUNT) null else it.noticeCode
            it.copy(account = account, devices = devices, devicesUnavailable = failed, noticeCode = notice)
        }
    }

    /**
     * Stops the tunnel when it belongs to someone other than the given user or when nobody is
     * signed in. For example, a tunnel owned by user 7 stops for user 9 or for null, and an
     * ownerless tunnel is left alone.
     */
    internal fun reconcileTunnelOwnership(userId: Long?) {
        val activeUserId = TunnelManager.state.value.activeUserId
        if (activeUserId != null && (userId == null || activeUserId != userId)) {
            TunnelManager.stopTunnel(context, vault)
        }
    }

    /**
     * A second call while busy is dropped, not queued. Called on the main thread, Main.immediate
     * runs the coroutine at once up to its first suspension, so busy is already set when launchOp
     * returns.
     */
    private fun launchOp(noticeContext: NoticeContext, block: suspend () -> Unit) {
        if (_state.value.busy) return
        operationJob = scope.launch {
            _state.update { it.copy(busy = true, noticeContext = noticeContext) }
            try {
                block()
            } catch (_: CancellationException) {
                // Cancelled operations leave no notice.
            } catch (error: Exception) {
                handleError(error, noticeContext)
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    private suspend fun handleError(error: Exception, noticeContext: NoticeContext) {
        // Any exception that is not a ControlFailure is reported as "unavailable".
        val code = (error as? ControlFailure)?.code ?: "unavailable"
        when (code) {
            "sign_in_required" -> {
                // An expired or missing sign-in stops the tunnel, invalidates the session and
                // resets all state, keeping only the tunnel and a sign-in notice.
                TunnelManager.stopTunnel(context, vault)
                authSession.invalidate()
                _state.value = UiState(
                    tunnel = TunnelManager.state.value,
                    noticeCode = "sign_in_required",
                    noticeContext = NoticeContext.ACCOUNT,
                )
            }
            "cancelled" -> return
            else -> _state.update { it.copy(noticeCode = code, noticeContext = noticeContext) }
        }
    }

    /**
     * Model and manufacturer are joined unless the model already starts with the manufacturer:
     * manufacturer "acme" with model "X1" gives "Acme X1", model "Acme X1" stays as it is, and an
     * empty model gives "Android". The result is cut to 48 characters.
     */
    private fun androidDeviceName(): String {
        val model = Build.MODEL?.trim().orEmpty()
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val name = when {
            model.isEmpty() -> "Android"
            manufacturer.isEmpty() || model.startsWith(manufacturer, ignoreCase = true) -> model
            else -> "${manufacturer.replaceFirstChar { it.uppercase(Locale.US) }} $model"
        }
        return name.take(48)
    }

    /**
     * Fakes a connect for preview: after 800 ms the tunnel shows as connected, with a start time
     * 125 seconds in the past and demo traffic counters. The routing mode and protocol are taken
     * from the state as it was when the call began.
     */
    private fun previewToggleConnect(reconnect: Boolean) {
        val current = _state.value
        val mode = current.routingPolicy.mode
        val activeProtocol = if (current.protocolMode == ProtocolMode.VLESS) "vless" else "wireguard"
        operationJob = scope.launch {
            _state.update {
                it.copy(busy = true, connecting = true, applyingRouting = reconnect, noticeCode = null)
            }
            delay(800)
            val previewState = TunnelRuntimeState(
                phase = TunnelPhase.CONNECTED,
                connectedAtEpochMs = System.currentTimeMillis() - 125_000,
                routingStatus = RoutingStatus(
                    generation = current.routingPolicy.generation,
                    mode = mode.wireValue,
                    transport = activeProtocol,
                    ready = true,
                    physicalPath = true,
                    directDns = "available",
                    vpnDns = "available",
                    vpnResponseObserved = true,
                    receivedBytes = 148_200_000,
                    sentBytes = 24_600_000,
                ),
                activeTransport = activeProtocol,
                activeProtocolMode = current.protocolMode,
            )
            _state.update {
                it.copy(
                    tunnel = previewState,
                    busy = false,
                    connecting = false,
                    applyingRouting = false,
                    previewConnected = true,
                )
            }
        }
    }

    // Fills the state with demo data for the given preview kind.
    fun configurePreview(kind: String) {
        // Marks the restore as done so restoreIfNeeded never replaces the demo state.
        restored = true
        val now = System.currentTimeMillis() / 1000L
        val policy = RoutingPolicy(mode = RoutingMode.SMART)
        // Only "no-access" and "paused" change access; every other kind, including unknown ones,
        // shows an active account.
        val access = when (kind) {
            "no-access" -> AccessState.NONE
            "paused" -> AccessState.PAUSED
            else -> AccessState.ACTIVE
        }
        // "pending" counts as connected but is given a fixed route generation in place of
        // policy.generation.
        val connected = kind == "connected" || kind == "connected-vless" || kind == "pending"
        val connecting = kind == "connecting" || kind == "connecting-fallback"
        val routeGeneration = if (kind == "pending") "00000000-0000-0000-0000-000000000001" else policy.generation
        // Builds a fresh state for each kind: "signed-out" drops credential, devices and device
        // id, "checking" leaves the account unset, "no-access" has no expiry,
        // "connecting-fallback" shows a tunnel still connecting, and "offline" posts
        // api_unreachable in the CONNECTION context.
        _state.value = UiState(
            credential = if (kind == "signed-out") null else Credential(1, "ready_k", "demo", "demo", now + 900),
            account = if (kind == "signed-out" || kind == "checking") null else Account("1", access, if (kind == "no-access") null else now + 27 * 24 * 60 * 60, 2, 5),
            devices = if (kind == "signed-out") emptyList() else listOf(DeviceItem("11111111-1111-4111-8111-111111111111", "1", "Pixel 9", "active", null, now + 24 * 60 * 60), DeviceItem("22222222-2222-4222-8222-222222222222", "1", "MacBook Air", "active", "macos", now + 24 * 60 * 60)),
            currentDeviceId = if (kind == "signed-out") null else "11111111-1111-4111-8111-111111111111",
            routingPolicy = policy,
            tunnel = if (connected) TunnelRuntimeState(
                phase = TunnelPhase.CONNECTED,
                connectedAtEpochMs = System.currentTimeMillis() - 742_000,
                routingStatus = RoutingStatus(routeGeneration, policy.mode.wireValue, if (kind == "connected-vless") "vless" else "wireguard", true, true, "available", "available", true, 148_200_000, 24_600_000),
                activeTransport = if (kind == "connected-vless") "vless" else "wireguard",
                activeProtocolMode = ProtocolMode.AUTO,
            ) else if (kind == "connecting-fallback") TunnelRuntimeState(
                phase = TunnelPhase.CONNECTING,
                connectingStage = "fallback",
            ) else TunnelRuntimeState(),
            connecting = connecting,
            noticeCode = if (kind == "offline") "api_unreachable" else null,
            noticeContext = if (kind == "offline") NoticeContext.CONNECTION else NoticeContext.ACCOUNT,
            previewMode = true,
            previewSignedIn = kind != "signed-out",
            previewConnected = connected,
        )
    }
}
