package com.obveria.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obveria.android.core.AuthSession
import com.obveria.android.core.SecretVault
import com.obveria.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign-in, promo codes, account, sign-out and session expiry against the stand-in servers. */
@RunWith(AndroidJUnit4::class)
class AccountFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit creates a new instance for each test, so each test gets its own Host and user id.
     */
    private val host = Host(rule)

    @Test
    fun signInAsksForPromoCode() {
        host.signIn()
        assertTrue(host.has("Enter promo code"))
    }

    @Test
    fun promoCodeGivesAccessAndConnectAddsThisDevice() {
        host.signInWithAccess()
        host.turnOn()
        host.await("Ezhik is on")
        host.click("Account")
        host.click("Refresh")
        host.await("1 of 5 devices")
        assertTrue(host.has("Access until"))
        assertTrue(host.has("· this device"))
    }

    @Test
    fun wrongAndShortPromoCodesShowTheirNotices() {
        host.signIn()
        host.redeem("NOSUCHCODE")
        host.await("Promo code not found.")
        // type replaces the text in the promo field, which is the only text field on that sheet.
        host.type("ab1")
        host.click("Redeem")
        host.await("Check the promo code format")
    }

    @Test
    fun signOutRevokesDeviceAndRefreshToken() {
        host.signInWithAccess()
        host.turnOn()
        host.await("Ezhik is on")
        val state = host.controller.state.value
        host.click("Account")
        host.click("Sign out")
        host.await("Meet Ezhik")
        assertEquals("revoked", StandIns.control().deviceStatus(state.currentDeviceId))
        assertTrue(StandIns.auth().isRevoked(state.credential!!.refreshToken))
    }

    @Test
    fun restartRestoresStoredSession() {
        host.signInWithAccess()
        val vault = SecretVault(host.app)
        // The second controller reads the same application storage through a new SecretVault, so
        // it sees the session the first one stored.
        val restarted = AppController(host.app, vault, AuthSession(vault))
        restarted.restoreIfNeeded()
        // run() inside the wait advances the looper, so the restarted controller's coroutines make
        // progress.
        rule.waitUntil(20_000) {
            host.run()
            restarted.state.value.connectionState == ConnectionState.OFF
        }
    }

    @Test
    fun rejectedAccessTokenIsRefreshed() {
        host.signInWithAccess()
        val before = host.controller.state.value.credential!!.accessToken
        StandIns.auth().expireAccessTokens()
        host.click("Account")
        host.click("Refresh")
        rule.waitUntil(20_000) {
            host.run()
            // Waiting for both a new stored token and busy cleared ensures noticeCode is checked
            // after the refresh has finished.
            host.app.vault.readSession()!!.accessToken != before && !host.controller.state.value.busy
        }
        assertTrue(host.controller.state.value.signedIn)
        assertEquals(null, host.controller.state.value.noticeCode)
    }

    @Test
    fun refusedRefreshTokenEndsSession() {
        host.signInWithAccess()
        StandIns.auth().expireAccessTokens()
        StandIns.auth().forgetRefreshTokens()
        host.click("Account")
        host.click("Refresh")
        host.await("Session expired. Sign in again.")
        assertTrue(host.has("Meet Ezhik"))
    }
}
