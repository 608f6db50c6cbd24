/*
 * Robolectric tests that sign in, turn the tunnel on from the screen and follow both the visible
 * text and TunnelManager.state, whose activeTransport and routingStatus show what actually
 * started. Some tests set the JVM property stub.wireguard.closed to make WireGuard unavailable, so
 * the move to the backup channel and the Fast mode failure can be checked.
 */
package com.obveria.android

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obveria.android.vpn.TunnelManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Turning the tunnel on and off through ObveRiaService with the stand-in engine and servers. */
@RunWith(AndroidJUnit4::class)
class TunnelTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val host = Host(rule)

    /**
     * System properties live for the whole JVM, so clearing this after every test keeps a test
     * that closed WireGuard, or failed before reopening it, from affecting the next.
     */
    @After
    fun openWireguard() {
        System.clearProperty("stub.wireguard.closed")
    }

    @Test
    fun consentThenTurnOnAndDisconnect() {
        host.signInWithAccess()
        host.click("Turn on")
        host.consent(granted = true)
        host.await("Ezhik is on")
        assertTrue(host.has("↓ 0 B"))
        assertEquals(TunnelManager.TRANSPORT_WIREGUARD, TunnelManager.state.value.activeTransport)
        host.click("Disconnect")
        host.await("Ezhik is resting")
    }

    @Test
    fun deniedConsentShowsNotice() {
        host.signInWithAccess()
        host.click("Turn on")
        host.consent(granted = false)
        host.await("VPN permission is required to connect.")
    }

    @Test
    fun notificationActionDisconnects() {
        host.signInWithAccess()
        host.turnOn()
        host.await("Ezhik is on")
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() throws unless there is exactly one notification with exactly one action.
        val action = shadowOf(manager).allNotifications.single().actions.single()
        assertEquals("Disconnect", action.title)
        // savedIntent is the intent inside the action's PendingIntent; delivering it through host
        // is how the test taps the action.
        host.deliver(shadowOf(action.actionIntent).savedIntent)
        host.await("Ezhik is resting")
    }

    @Test
    fun autoFallsBackToVlessWhenWireguardIsClosed() {
        System.setProperty("stub.wireguard.closed", "true")
        host.signInWithAccess()
        host.turnOn()
        host.await("Backup channel")
        assertTrue(host.has("Ezhik is on"))
        assertEquals(TunnelManager.TRANSPORT_VLESS, TunnelManager.state.value.activeTransport)
        host.click("Disconnect")
        host.await("Ezhik is resting")
        // With WireGuard open again, the transport that last worked on this network comes first.
        System.clearProperty("stub.wireguard.closed")
        host.turnOn()
        host.await("Backup channel")
        assertEquals(TunnelManager.TRANSPORT_VLESS, TunnelManager.state.value.activeTransport)
    }

    @Test
    fun fastFailsWhenWireguardIsClosed() {
        System.setProperty("stub.wireguard.closed", "true")
        host.signInWithAccess()
        host.click(".by and .ru sites")
        // With Fast chosen, a closed WireGuard ends in an error instead of the backup channel seen
        // in the previous test.
        host.click("Fast")
        host.click("Done")
        host.turnOn()
        host.await("Could not start the VPN tunnel. Try again.")
        assertFalse(host.has("Ezhik is on"))
    }

    @Test
    fun cancelStopsConnecting() {
        host.signInWithAccess()
        host.turnOn()
        host.click("Cancel")
        host.await("Ezhik is resting")
        // Twenty more host.run calls give any connect still pending after Cancel the chance to
        // reach the on state.
        repeat(20) { host.run() }
        assertFalse(host.has("Ezhik is on"))
    }

    @Test
    fun applyReconnectsWithChangedRouting() {
        host.signInWithAccess()
        host.turnOn()
        host.await("Ezhik is on")
        host.click(".by and .ru sites")
        host.click("Smart")
        host.click("Done")
        host.click("Apply")
        // waitUntil polls for up to 20 seconds, running host work on each poll, until the routing
        // mode is smart; a null routingStatus keeps it waiting, and running out of time fails the
        // test.
        rule.waitUntil(20_000) {
            host.run()
            TunnelManager.state.value.routingStatus?.mode == "smart"
        }
        host.await("Ezhik is on")
        assertFalse(host.has("Apply"))
    }
}
