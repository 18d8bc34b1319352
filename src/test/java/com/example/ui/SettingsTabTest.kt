/*
 * Covers the Settings tab and the dialogs it opens: language and currency, dark theme across a
 * recreate, backup export and import, the new-month rollover, the PIN lock and clearing all data.
 * Rows are added through the activity's TrackerViewModel, fetched afresh on each use, and read
 * back from its state. The screen itself is driven through tags and visible texts. Most tests
 * switch to English first because their text matches use English strings; the language test checks
 * the default strings before switching.
 */
package com.example.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.data.model.TransactionType.EXPENSE
import com.example.data.model.TransactionType.INCOME
import com.example.data.model.getMonthKey
import com.example.ui.theme.ThemeManager
import com.example.ui.viewmodel.TrackerViewModel
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The Settings tab's controls and the dialogs it opens, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class SettingsTabTest {
    @get:Rule(order = 0) val freshApp = FreshAppSingletons()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read afresh on each use, so after a recreate these refer to the current scenario and
     * activity.
     */
    private val scenario get() = rule.activityRule.scenario
    private val activity get() = rule.activity
    /**
     * ViewModelProvider returns the same instance for the same activity, so the helpers read the
     * state the screen shows.
     */
    private val vm get() = ViewModelProvider(rule.activity)[TrackerViewModel::class.java]

    /**
     * Polls for up to five seconds, idling Compose and pausing briefly before each check so
     * background work can finish.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); Thread.sleep(10); condition() }
    private fun tag(t: String) = rule.onNodeWithTag(t)
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun rows() = vm.uiState.value.allTransactions
    private fun settings(button: String? = null) {
        tag("nav_settings").performClick()
        // Scrolls first because the settings list can push the control off screen, and clicking an
        // off-screen node fails.
        button?.let { tag(it).performScrollTo().performClick() }
    }
    private fun homeListShows(text: String) {
        tag("nav_home").performClick()
        // Scrolls the first scrollable container until a node with the text is laid out, because
        // rows far down a lazy list are not composed until reached.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))
    }
    /**
     * One tap from the default language gives English, and the assertion proves the switch
     * happened.
     */
    private fun english() = settings("settings_language").also { text("Language: English").assertExists() }
    /**
     * Positive amounts become cash income and negative ones become cash expenses of the absolute
     * value.
     */
    private fun seed(vararg notes: Pair<String, Double>) {
        notes.forEach { (note, amount) ->
            if (amount > 0) vm.addTransaction(INCOME, amount, "salary", note, "cash")
            else vm.addTransaction(EXPENSE, -amount, "food", note, "cash")
        }
        // Waits for the row count to equal the number of pairs, so this assumes no rows existed
        // before.
        waitFor { rows().size == notes.size }
    }

    @Test fun languageToggleAndCurrencyChangeScreensAndMoneyFormat() {
        rule.waitForIdle()
        seed("Pay" to 1500.0)
        // The app starts in its default language, so the home title and the amount use that
        // language's text.
        text("ပင်မ").assertExists()
        tag("text_net_balance").assertTextEquals("1,500 ကျပ်")
        // Toggled while Home stays shown, the month under the title follows the language too
        val month = vm.uiState.value.let { state -> state.availableMonths.single { it.key == state.activeMonthKey } }
        // Toggled on the UI thread and toggled back straight away, so english() can later switch
        // from the default again.
        rule.runOnUiThread { vm.toggleLanguage() }
        text(month.labelEn).assertExists()
        rule.runOnUiThread { vm.toggleLanguage() }

        english()
        tag("nav_home").assertTextEquals("Home")
        tag("nav_home").performClick()
        text("Hello \uD83D\uDC4B").assertExists()
        // In English the same amount shows with the MMK code.
        tag("text_net_balance").assertTextEquals("1,500 MMK")

        settings("currency_USD")
        tag("nav_home").performClick()
        // Choosing USD puts the dollar sign before the amount, and the history card below follows
        // the same format.
        tag("text_net_balance").assertTextEquals("$1,500")
        tag("nav_history").performClick()
        tag("tx_card_${rows().single().id}").assert(hasAnyDescendant(hasText("+$1,500")))
        tag("nav_analytics").performClick()
        text("Financial Analytics").assertExists()

        settings("settings_language")
        // Tapping the language control again returns to the default language, and the current
        // tab's title follows.
        text("ဘာသာစကား: မြန်မာ").assertExists()
        text("ခွဲခြမ်းစိတ်ဖြာ").assertExists()
    }

    /**
     * NATIVE graphics mode makes drawing the decor view produce real pixels that can be compared.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun darkThemeIsDrawnAndRememberedOnTheNextStart() {
        fun background(): Int {
            rule.waitForIdle()
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            // Samples a pixel near the left edge at mid height as the screen background.
            return shot.getPixel(4, root.height / 2)
        }
        rule.waitForIdle()
        settings()
        val light = background()
        tag("settings_dark_theme").assertIsOff().performClick()
        tag("settings_dark_theme").assertIsOn()
        val dark = background()
        // The red channel separates the two: the light background is near-white and the dark one
        // near-black.
        assertTrue("dark background $dark vs light $light", Color.red(dark) < 50 && Color.red(light) > 200)

        // A new start in a fresh process: the in-memory flag is gone, only what was saved stays.
        @Suppress("UNCHECKED_CAST")
        (ThemeManager::class.java.getDeclaredField("_darkTheme").apply { isAccessible = true }
            .get(ThemeManager) as MutableStateFlow<Boolean>).value = false
        // The reflection step above resets the in-memory flag to mimic a new process, so after
        // recreate only saved state can turn dark on.
        scenario.recreate()
        settings()
        tag("settings_dark_theme").assertIsOn()
        // The recreated screen must draw the same dark pixel as before.
        assertEquals(dark, background())
        tag("settings_dark_theme").performClick()
        assertEquals(light, background())
    }

    @Test fun backupExportsFileCopiesCodeAndImportsPastedTextOrPickedFile() {
        rule.waitForIdle()
        seed("Lunch" to -3000.0, "Pay" to 20000.0)
        english()
        settings("settings_backup")

        tag("btn_share_backup_file").performClick()
        // Peeks first so the intent stays queued for the read that follows.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION") val fileUri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.example.fileprovider", fileUri.authority)
        // The URI's last segment is the file name under cacheDir/backups, read directly to count
        // its rows.
        val fileJson = File(activity.cacheDir, "backups/${fileUri.lastPathSegment}").readText()
        assertEquals(2, JSONObject(fileJson).getJSONArray("transactions").length())

        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // On a device the copy button's coroutine resumes on the main thread; compose-test resumes
        // it on Room's thread, so Room runs on a Looper thread here for the toast after the copy.
        val roomThread = HandlerThread("room").apply { start() }
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) { Handler(roomThread.looper).post(runnable) }
            override fun postToMainThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
            override fun isMainThread() = Looper.getMainLooper().isCurrentThread
        })
        try {
            tag("btn_copy_backup_text").performClick()
            waitFor { clipboard.primaryClip != null }
        } finally {
            // Restores the default executor and stops the thread even if the wait fails, so later
            // tests do not run Room on it.
            ArchTaskExecutor.getInstance().setDelegate(null)
            roomThread.quitSafely()
        }
        // The copied text is the same backup JSON; it is parsed here and reused as import input.
        val code = JSONObject(clipboard.primaryClip!!.getItemAt(0).text.toString())
        val txs = code.getJSONArray("transactions")
        assertEquals(2, txs.length())

        text("Phone 2 (Receive)").performClick()
        text("Or Paste Backup Text").performClick()
        tag("input_paste_backup").performTextInput("{ not a backup")
        text("Import Pasted Data").performClick()
        // Malformed text is rejected with a toast, and no rows change.
        waitFor { ShadowToast.getTextOfLatestToast() == "Invalid backup file format" }

        // Merge: one row newer than ours is updated, one unknown row is added
        val lunch = (0 until 2).map { txs.getJSONObject(it) }.first { it.getString("note") == "Lunch" }
        // A later updatedAt makes the pasted copy newer than the stored row, so the merge updates
        // that row.
        lunch.put("note", "Lunch edited").put("updatedAt", lunch.getLong("updatedAt") + 1000)
        // The copy is taken after the edit and given a syncId no stored row has, so it counts as
        // new.
        txs.put(JSONObject(lunch.toString()).put("syncId", "backup-new-row").put("note", "Dinner"))
        tag("input_paste_backup").performTextClearance()
        tag("input_paste_backup").performTextInput(code.toString())
        text("Import Pasted Data").performClick()
        // Pay is unchanged, so the merge reports 1 new and 1 updated row, leaving three in total.
        waitFor { ShadowToast.getTextOfLatestToast() == "Success! Imported 1 new and updated 1 records." }
        waitFor { rows().size == 3 }
        assertEquals(setOf("Lunch edited", "Pay", "Dinner"), rows().map { it.note }.toSet())
        // The backup dialog closes after a successful import.
        text("Phone 2 (Receive)").assertDoesNotExist()

        // Replace all from a file handed back by the picker
        txs.remove(2); txs.remove(0)
        // Index 2 was removed before index 0 so that index 0 still pointed at its original entry;
        // only the backup's second entry is left, written to a file for the picker.
        val file = File(activity.cacheDir, "picked.json").apply { writeText(code.toString()) }
        settings("settings_backup")
        text("Phone 2 (Receive)").performClick()
        text("Replace All (Exact Clone)").performClick()
        tag("btn_select_import_file").performClick()
        // receiveResult hands the file's URI back as the picker's OK result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Replace all drops every stored row and keeps only the one in the file.
        waitFor { rows().size == 1 }
        assertEquals(txs.getJSONObject(0).getString("note"), rows().single().note)
    }

    // On a device set to Burmese, whose digits are not ASCII
    @Config(qualifiers = "+my")
    @Test fun newMonthAddsTheOpeningBalanceAndSharesTheOldMonthStatement() {
        rule.waitForIdle()
        // Leaves 10,000 - 4,000 = 6,000 to carry into the new month.
        seed("Pay" to 10000.0, "Rice" to -4000.0)
        val oldMonth = vm.uiState.value.activeMonthKey
        english()
        settings("settings_new_month")
        text("6,000 MMK").assertExists()
        tag("btn_confirm_rollover").performClick()

        // The rollover adds an opening_balance row holding the carried amount.
        waitFor { rows().any { it.categoryId == "opening_balance" } }
        val opening = rows().single { it.categoryId == "opening_balance" }
        assertEquals(6000.0, opening.amount, 0.0)
        val newMonth = getMonthKey(opening.timestamp)
        // The new month key must order after the old one even under a locale whose digits are not
        // ASCII.
        assertTrue("$newMonth after $oldMonth", newMonth > oldMonth)
        waitFor { vm.uiState.value.activeMonthKey == newMonth }
        // The old month's statement is sent out through a share chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity?.action)

        homeListShows("Opening Balance (from")
        // Once the new month is active, Home no longer lists the old Rice row.
        tag("tx_item_${rows().single { it.note == "Rice" }.id}").assertDoesNotExist()
    }

    @Test fun pinLocksAfterBackgroundWrongPinErrsRightPinUnlocksAndClearedPinStopsLocking() {
        rule.waitForIdle()
        english()
        tag("pin_field").performScrollTo().performTextInput("1234")
        tag("pin_set_button").performClick()
        tag("pin_status").assertTextEquals("PIN is set")

        fun background() {
            // Dropping to CREATED and returning to RESUMED is the round trip that brings up the
            // lock.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitForIdle()
        }
        // Enters a PIN by tapping the on-screen key whose text is each digit.
        fun type(pin: String) = pin.forEach { text(it.toString()).performClick() }
        background()
        text("App is Locked").assertExists()
        type("1111")
        // A wrong PIN shows the error and keeps the lock in place.
        text("Incorrect PIN — try again").assertExists()
        text("App is Locked").assertExists()
        type("1234")
        text("App is Locked").assertDoesNotExist()

        tag("pin_clear_button").performScrollTo().performClick()
        tag("pin_status").assertTextEquals("No PIN set")
        background()
        // With the PIN cleared, the same round trip no longer locks, and settings stay visible.
        text("App is Locked").assertDoesNotExist()
        tag("pin_status").assertExists()
    }

    @Test fun clearAllDataAsksFirstThenRemovesEveryRow() {
        rule.waitForIdle()
        seed("Pay" to 5000.0, "Rice" to -700.0)
        english()
        settings("settings_clear_data")
        tag("btn_cancel_clear").performClick()
        rule.waitForIdle()
        // Cancelling keeps both rows.
        assertEquals(2, rows().size)

        settings("settings_clear_data")
        tag("btn_confirm_clear").performClick()
        waitFor { rows().isEmpty() }
        // Home shows its empty-state message once every row is gone.
        homeListShows("No transactions for this wallet/period")
    }
}
