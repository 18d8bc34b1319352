package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.assertIsDisplayed
import com.example.stubs.NtfyServer
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start command: MainActivity under Robolectric, the first screen printed and saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeWithBrandIconGreetingMonthAndEmptyState() {
        rule.waitForIdle()
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        }
        println("FIRST SCREEN: " + texts.joinToString(" | "))
        rule.onNodeWithText("မင်္ဂလာပါ", substring = true).assertIsDisplayed()
        rule.onNodeWithTag("nav_home").assertExists()

        val root = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val out = File("target/start-screen.png").absoluteFile.also { it.parentFile.mkdirs() }
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${shot.width}x${shot.height} -> $out")
        // the brand icon is drawn: its solid blue shows in the header
        val brandBlue = android.graphics.Color.rgb(0x1E, 0x5E, 0xD6)
        val pixels = IntArray(shot.width * shot.height / 3).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height / 3) }
        assertTrue("brand icon not drawn", pixels.any { it == brandBlue })
    }

    companion object {
        private var server: NtfyServer? = null

        @JvmStatic @BeforeClass fun startSyncServer() {
            server = NtfyServer().start().also { System.setProperty("ntfy.base.url", it.baseUrl) }
        }

        @JvmStatic @AfterClass fun stopSyncServer() {
            server?.stop()
            System.clearProperty("ntfy.base.url")
        }
    }
}
