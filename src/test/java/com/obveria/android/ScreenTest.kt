/*
 * Compose UI tests under Robolectric that drive the app's screen through a Host built on the same
 * compose rule, then check visible text. Most tests jump to a named state with
 * controller.configurePreview through preview(); the rest start from the first screen or sign in
 * with host.signInWithAccess. Each step clicks or types by text and then awaits the text that the
 * next state must show before asserting. The routing test also reads the saved policy and protocol
 * back from app.vault to check what the sheet stored.
 */
package com.obveria.android

import android.content.Intent
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obveria.android.core.DomainRule
import com.obveria.android.core.ProtocolMode
import com.obveria.android.core.RoutingPolicy
import com.obveria.android.core.RoutingMode
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each part of EzhikAppScreen, reached from the start, in preview mode or signed in. */
@RunWith(AndroidJUnit4::class)
class ScreenTest {
    /**
     * createEmptyComposeRule starts no activity of its own; it only finds, clicks and waits on
     * nodes of what the app shows once host has started it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val host = Host(rule)

    /**
     * host.launched is read only for its effect and must come before configurePreview; a test may
     * call preview again to switch states, as backupChannelAndFallbackStageAreShown does.
     */
    private fun preview(kind: String) {
        host.launched
        host.controller.configurePreview(kind)
    }

    @Test
    fun signInOpensAuthorizePageInBrowser() {
        host.launched
        host.await("Meet Ezhik")
        host.click("Sign in")
        // nextStartedActivity returns the next intent started from the application and removes it
        // from Robolectric's queue; if sign-in started nothing it is null and the next line fails.
        val browser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.data.toString().contains("/oidc/authorize?response_type=code"))
    }

    @Test
    fun connectedHomeShowsDurationTrafficAndDisconnects() {
        preview("connected")
        host.await("Ezhik is on")
        assertTrue(host.has("12:2"))
        assertTrue(host.has("↓ 148.2 MB  ↑ 24.6 MB"))
        assertFalse(host.has("Backup channel"))
        host.click("Disconnect")
        host.await("Ezhik is resting")
    }

    @Test
    fun backupChannelAndFallbackStageAreShown() {
        preview("connected-vless")
        host.await("Backup channel")
        preview("connecting-fallback")
        host.await("Standard channel unavailable, trying backup…")
        assertTrue(host.has("Cancel"))
    }

    @Test
    fun previewConnectWaitsThenConnects() {
        preview("ready")
        host.await("Ezhik is resting")
        host.click("Turn on")
        host.await("Ezhik is on")
    }

    @Test
    fun offlineNoticeOffersRetry() {
        preview("offline")
        host.await("No internet connection. Check Wi‑Fi or mobile data.")
        assertTrue(host.has("Try again"))
    }

    @Test
    fun routingSheetEditsRulesModeAndProtocolForTheUser() {
        host.signInWithAccess()
        // The sheet is opened by its summary of enabled rules, which by the final await reads .ru
        // and onliner.by, after *.by is deleted and *.onliner.by is added.
        host.click(".by and .ru sites")
        // The link is cut to its host without www and saved as *.onliner.by, so typing onliner.by
        // next is refused as a duplicate.
        host.type("https://www.onliner.by/news")
        host.click("Add")
        host.await("Site and its subdomains")
        host.type("onliner.by")
        host.click("Add")
        host.await("This site is already in your list.")
        host.type("user@host")
        host.click("Add")
        host.await("Enter a valid site address or link.")
        host.click("Delete by")
        host.click("Smart")
        host.click("Bypass")
        host.click("Done")
        host.await(".ru and onliner.by sites")
        val userId = host.controller.state.value.credential!!.userId
        val policy = host.app.vault.readRoutingPolicy(userId)
        assertEquals(RoutingMode.SMART, policy.mode)
        assertEquals(listOf("*.ru", "*.onliner.by"), policy.rules.map { it.pattern })
        assertEquals(ProtocolMode.VLESS, host.app.vault.readProtocolMode(userId))
    }

    @Test
    fun ruleSwitchAndRuleLimit() {
        preview("ready")
        host.click(".by and .ru sites")
        rule.onAllNodes(isToggleable())[0].performClick()
        host.await(".ru sites")
        assertFalse(host.controller.state.value.routingPolicy.rules[0].enabled)
        // Two rules are already there, so MAX_RULES - 2 more fill the list; with the 128 the
        // message names, one more through the sheet is refused, and the disabled *.by still counts
        // toward the limit.
        repeat(RoutingPolicy.MAX_RULES - 2) { host.controller.upsertRule(DomainRule(pattern = "*.site$it.com")) }
        host.type("one-more.com")
        host.click("Add")
        host.await("You can add up to 128 direct sites.")
    }

    @Test
    fun accountSheetShowsAccessDevicesAndSignsOut() {
        preview("ready")
        host.click("Account")
        host.await("2 of 5 devices")
        assertTrue(host.has("days left"))
        assertTrue(host.has("Pixel 9 · this device"))
        assertTrue(host.has("MacBook Air"))
        host.click("Sign out")
        host.await("Meet Ezhik")
    }

    @Test
    fun promoSheetChecksFormatThenShowsSuccess() {
        preview("no-access")
        host.click("Enter promo code")
        host.type("ab1")
        host.click("Redeem")
        host.await("Check the promo code format")
        host.type("spring-2026")
        host.click("Redeem")
        host.await("Great")
        host.click("Great")
        host.await("Ezhik is resting")
    }

    /**
     * NATIVE graphics makes Robolectric draw real pixels for drawWindow, and the night qualifier
     * picks the dark theme.
     */
    @Test
    @Config(qualifiers = "night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkThemeDrawsBrandTitleLight() {
        host.launched
        host.await("Meet Ezhik")
        val bounds = rule.onNodeWithText("EZHIK-…").fetchSemanticsNode().boundsInWindow
        val drawing = host.drawWindow()
        // Every pixel inside the title's bounds is scanned for the brightest luminance, which runs
        // from 0 for black to 1 for white; above 0.5 means part of the title is drawn light.
        val lightest = (bounds.left.toInt() until bounds.right.toInt()).maxOf { x ->
            (bounds.top.toInt() until bounds.bottom.toInt()).maxOf { y -> Color.luminance(drawing.getPixel(x, y)) }
        }
        assertTrue("lightest luminance $lightest", lightest > 0.5f)
    }

    @Test
    fun russianLocaleShowsRussianText() {
        // Locale.setDefault is JVM-wide, so the finally block restores it for the tests that
        // follow.
        val english = Locale.getDefault()
        Locale.setDefault(Locale("ru", "RU"))
        try {
            host.launched
            host.await("Знакомьтесь, Ёжик")
            assertTrue(host.has("Войти"))
        } finally {
            Locale.setDefault(english)
        }
    }
}
