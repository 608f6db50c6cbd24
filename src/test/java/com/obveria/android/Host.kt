/*
 * The Android host's part around MainActivity under Robolectric, for the tests and the start: the
 * browser's GET of the authorize URI, the callback deep link, the VPN consent result, and running
 * the services that the app starts. Waits advance the main looper's clock, so delays in the app run.
 */
package com.obveria.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obveria.android.vpn.ObveRiaService
import com.obveria.android.vpn.TunnelManager
import com.obveria.android.vpn.TunnelRuntimeState
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

class Host(private val rule: ComposeTestRule) {
    val app: EzhikApplication get() = ApplicationProvider.getApplicationContext()
    val controller: AppController get() = app.controller
    var service: ServiceController<ObveRiaService>? = null
    private var startId = 0

    init {
        // Each test signs in as a user of its own, with no tunnel left over from another test.
        System.setProperty("stub.user.id", (++lastUser).toString())
        TunnelManager.updateState { TunnelRuntimeState() }
    }

    /** Launches MainActivity as the launcher does. */
    val launched: ActivityController<MainActivity> by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    val activity: MainActivity get() = launched.get()

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun await(text: String) = rule.waitUntil(20_000) {
        run()
        has(text)
    }

    /** Clicks the control with this text or content description. */
    fun click(text: String) = rule.onNode(hasText(text) or hasContentDescription(text)).performScrollTo().performClick()

    fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    /** Draws MainActivity's window as the screen shows it. */
    fun drawWindow(): Bitmap {
        val view = activity.window.decorView
        val drawing = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(drawing)) }
        return drawing
    }

    /** Lets 50 ms of the app's time pass and runs the services it asked for. */
    fun run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        while (true) deliver(shadowOf(app).nextStartedService ?: break)
    }

    fun deliver(intent: Intent) {
        val running = service?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
            ?: Robolectric.buildService(ObveRiaService::class.java, intent).create().also {
                service?.destroy()
                service = it
            }
        running.withIntent(intent).startCommand(0, ++startId)
    }

    /** Signs in through the browser: GET of the authorize URI, then the callback deep link. */
    fun signIn() {
        launched
        await("Sign in")
        click("Sign in")
        val authorize = shadowOf(app).nextStartedActivity.data.toString()
        val browser = URL(authorize).openConnection() as HttpURLConnection
        browser.instanceFollowRedirects = false
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))
        launched.newIntent(callback)
        await("Almost there")
    }

    fun redeem(code: String) {
        click("Enter promo code")
        type(code)
        click("Redeem")
    }

    /** Signs in with the stand-in's promo code redeemed, leaving the home showing "Ezhik is resting". */
    fun signInWithAccess() {
        signIn()
        redeem("HEDGEHOG30")
        await("Great")
        click("Great")
        await("Ezhik is resting")
    }

    /** Taps "Turn on" with VPN consent already given. */
    fun turnOn() {
        ShadowVpnService.setPrepareResult(null)
        click("Turn on")
    }

    fun consent(granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }
}

private var lastUser = 5000L
