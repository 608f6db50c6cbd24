/*
 * Builds the app-wide vault, auth session and controller once in onCreate, in dependency order,
 * and exposes them read-only so every activity shares one controller.
 */
package com.obveria.android

import android.app.Application
import com.obveria.android.core.AuthSession
import com.obveria.android.core.SecretVault

class EzhikApplication : Application() {
    /**
     * These are lateinit, so reading them before onCreate runs throws.
     */
    lateinit var vault: SecretVault
        private set
    lateinit var authSession: AuthSession
        private set
    lateinit var controller: AppController
        private set

    override fun onCreate() {
        super.onCreate()
        vault = SecretVault(this)
        authSession = AuthSession(vault)
        controller = AppController(applicationContext, vault, authSession)
    }
}
