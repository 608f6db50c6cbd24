/*
 * The start: launches MainActivity under Robolectric through the real EzhikApplication, with the
 * stand-ins of stubs/, saves the screen to target/ezhik-start.png and prints its title and action
 * button. Run it with: mvn -B test -Dtest=EzhikStart
 */
package com.obveria.android

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obveria.android.ui.Copy
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EzhikStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val host = Host(rule)
        host.launched
        host.run()
        val state = host.controller.state.value.connectionState
        val title = Copy.title(state)
        val action = Copy.actionTitle(state)
        rule.onNodeWithText(title).assertExists()
        rule.onNodeWithText(action).assertExists()
        val screenshot = File("target/ezhik-start.png")
        screenshot.outputStream().use { host.drawWindow().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Title: $title")
        println("Action: $action")
        println("Screen: ${screenshot.absolutePath}")
    }
}
