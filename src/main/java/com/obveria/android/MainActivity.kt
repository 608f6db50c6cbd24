/*
 * Hosts the Compose UI on top of the shared controller and routes OAuth callback deep links from
 * cold and warm launches into it. It opens sign-in in a browser. On connect it asks for
 * notification permission, and when the controller returns a VPN consent intent it launches it and
 * reports the outcome back.
 */
package com.obveria.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.obveria.android.ui.EzhikAppScreen
import com.obveria.android.ui.EzhikTheme

class MainActivity : ComponentActivity() {
    private lateinit var controller: AppController

    /**
     * This is registered as a field initializer because result launchers must be registered before
     * the activity starts; the callback reports only whether consent returned RESULT_OK.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            controller.onVpnPermissionResult(result.resultCode == RESULT_OK)
        }

    /**
     * The notification grant result is ignored, so connecting proceeds either way.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        controller = (application as EzhikApplication).controller
        // Handle a cold-launch deep link (OAuth callback) before content is set.
        applyIntent(intent)
        controller.restoreIfNeeded()

        setContent {
            EzhikTheme {
                EzhikAppScreen(
                    controller = controller,
                    onSignIn = { launchBrowserSignIn() },
                    onConnect = { preserveUserMtu ->
                        requestNotificationPermissionIfNeeded()
                        controller.prepareConnect(preserveUserMtu)
                            ?.let { prepareIntent -> vpnPermissionLauncher.launch(prepareIntent) }
                    },
                )
            }
        }
    }

    /** Warm-start delivery of the OAuth callback deep link via the existing Activity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest deep link.
        setIntent(intent)
        applyIntent(intent)
    }

    private fun applyIntent(newIntent: Intent?) {
        val data = newIntent?.data ?: return
        val isCallback =
            data.scheme == "com.obveria.android" &&
                data.host == "auth" && data.path == "/callback"
        if (isCallback) controller.handleAuthCallback(data)
    }

    /** Открыть вход в Chrome Custom Tab, иначе в обычном браузере. */
    private fun launchBrowserSignIn() {
        val signInUri = controller.startSignIn()
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, signInUri)
        } catch (_: Exception) {
            // Any exception from the custom tab launch falls back to a plain ACTION_VIEW intent
            // for the same URI.
            startActivity(Intent(Intent.ACTION_VIEW, signInUri))
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) onward, so
        // earlier versions skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (!granted) notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
