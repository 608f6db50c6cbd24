package com.obveria.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obveria.stubs.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SmokeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun starts() {
        println("plugin loader: " + StandIns.auth() + " " + System.getProperty("ezhik.auth.url") + " " + StandIns::class.java.classLoader)
        rule.onNodeWithText("Meet Ezhik").assertExists()
        rule.onNodeWithText("Sign in").assertExists()
    }
}
