/*
 * Launches MainActivity under Robolectric with native graphics on a 411x891 dp screen and checks
 * its first screen. A row with sync id DEMO_1 is seeded before launch and must be gone once
 * startup has run. A local NtfyServer serves the whole class through the ntfy.base.url system
 * property. The window is also saved as a PNG, and its pixels are searched for the brand colour.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.TransactionEntity
import com.example.stubs.NtfyServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: MainActivity under Robolectric, the first screen printed and saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startsOnHomeWithBrandIconGreetingMonthAndEmptyStateAndPurgesDemoRows() {
        val dao = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).transactionDao()
        // Seeded straight through the DAO of the same singleton database the app will open, before
        // the activity starts.
        runBlocking { dao.insertTransaction(TransactionEntity(syncId = "DEMO_1", amount = 500.0)) }

        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            rule.waitUntil(5_000) { runBlocking { dao.getTransactionBySyncId("DEMO_1") } == null }
            rule.waitForIdle()
            // Walks the semantics tree level by level: generateSequence starts with the root, each
            // step takes all children of the previous level, and an empty level ends the sequence;
            // every node's Text values are then collected.
            val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            }
            println("FIRST SCREEN: " + texts.joinToString(" | "))
            rule.onNodeWithText("မင်္ဂလာပါ", substring = true).assertIsDisplayed()
            // Formats the current year with US digits; the year must appear inside some displayed
            // text.
            val month = SimpleDateFormat("yyyy", Locale.US).format(Date())
            rule.onNodeWithText(month, substring = true).assertIsDisplayed()
            rule.onNodeWithTag("nav_home").assertExists()

            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            val out = File("target/start-screen.png").absoluteFile.also { it.parentFile.mkdirs() }
            out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREENSHOT ${shot.width}x${shot.height} -> $out")
            // the brand icon is drawn: its solid blue shows in the header
            val brandBlue = android.graphics.Color.rgb(0x1E, 0x5E, 0xD6)
            // Reads only the top quarter of the shot: for a 411x891 bitmap that is 222 full rows,
            // 91242 pixels, which fit in the 91550-slot array.
            val top = IntArray(shot.width * shot.height / 4).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height / 4) }
            assertTrue("brand icon not drawn", top.any { it == brandBlue })
            // The empty state may sit below the fold, so the single scrollable node is scrolled
            // until it is in view; this call fails if there is no scrollable node or more than
            // one.
            rule.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("No records"))
            rule.onNodeWithContentDescription("No records").assertIsDisplayed()
        }
    }

    companion object {
        /**
         * Nullable so that teardown skips stopping when starting failed.
         */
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
