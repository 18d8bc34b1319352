/*
 * Exercises the History screen on four rows seeded before it opens: three from today and one from
 * 40 days back, spread across two wallets and both types. One test stacks search, type tab,
 * wallet, category, month and period filters and checks the exact set of card tags after each. One
 * edits and deletes a row through its buttons and checks both the stored rows and the cards. One
 * exports the current period and reads the shared CSV back through the file provider. Cards are
 * compared as sets of tags built from row ids, so order on screen does not matter but an extra or
 * missing card fails the test.
 */
package com.example.ui

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.MainActivity
import com.example.data.model.TransactionType.EXPENSE
import com.example.data.model.TransactionType.INCOME
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The History tab: filters, row edit and delete, and the statement export, through MainActivity -> App() -> HistoryScreen -> TrackerViewModel -> Room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HistoryTabTest {
    @get:Rule(order = 0) val freshApp = FreshAppSingletons()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val now = System.currentTimeMillis()
    /**
     * Forty days is longer than any month, so this row always falls in an earlier month than now.
     */
    private val old = daysAgo(40)

    /**
     * Amounts go through the app's own formatter, so the assertions hold whatever the currency
     * text.
     */
    private fun money(v: Double) = rule.vm.formatMoney(v)
    private fun shown() = rule.tagsStartingWith("tx_card_")
    /**
     * Maps notes to the card tags their rows get, for comparison with the tags shown.
     */
    private fun cards(vararg notes: String) = notes.map { "tx_card_${rule.idOf(it)}" }.toSet()

    private fun seedRows() {
        // Idling first lets the activity finish starting before the rows are seeded.
        rule.waitForIdle()
        rule.seed(
            Seed(EXPENSE, 3000.0, "food", "noodles", "cash", now),
            Seed(EXPENSE, 1500.0, "shopping", "soap", "cash", now - 1000),
            Seed(INCOME, 90000.0, "salary", "payday", "kpay", now - 2000),
            Seed(EXPENSE, 5000.0, "transport", "taxi", "kpay", old)
        )
    }

    private fun openHistory() {
        rule.onNodeWithTag("nav_history").performClick()
        rule.waitFor("History open") { rule.exists("search_bar") }
    }

    @Test fun searchTabsWalletMonthPeriodCategoryFiltersResetAndDayGroups() {
        seedRows()
        rule.onNodeWithTag("nav_settings").performClick()
        rule.tap("settings_language")
        openHistory()
        // The period starts at this month, which hides the 40-day-old taxi row.
        rule.waitFor("this month's rows") { shown() == cards("noodles", "soap", "payday") }
        rule.tap("period_chip_all")
        val all = cards("noodles", "soap", "payday", "taxi")
        rule.waitFor("all rows") { shown() == all }

        // One header per day with that day's income and expense totals.
        val day = SimpleDateFormat("dd MMM yyyy", Locale.US)
        rule.onNodeWithText(day.format(Date(now))).assertExists()
        rule.onNodeWithText(day.format(Date(old))).assertExists()
        // The day header sums today's expenses, 3,000 + 1,500 = 4,500. No single row has that
        // amount, so exactly one node shows it.
        rule.onAllNodesWithText("-" + money(4500.0)).assertCountEquals(1)
        // Payday is today's only income, so 90,000 shows twice: once on the day header and once on
        // its own card.
        rule.onAllNodesWithText("+" + money(90000.0)).assertCountEquals(2)

        // An upper-case query still finds "taxi", so matching ignores case.
        rule.type("search_bar", "TAXI")
        rule.waitFor("search") { shown() == cards("taxi") }
        rule.type("search_bar", "")
        rule.onNodeWithText("Incomes").performClick()
        rule.waitFor("income tab") { shown() == cards("payday") }
        rule.onNodeWithText("Expenses").performClick()
        rule.waitFor("expense tab") { shown() == cards("noodles", "soap", "taxi") }
        rule.tap("wallet_chip_kpay")
        rule.waitFor("kpay expenses") { shown() == cards("taxi") }
        rule.onNodeWithText("Food & Drinks").performClick()
        // Taxi is transport, not food, so every row is filtered out and the reset button is
        // offered.
        rule.waitFor("nothing left") { shown().isEmpty() && rule.exists("btn_reset_filters") }
        rule.tap("btn_reset_filters")
        // All four rows return, so reset leaves the period at All while clearing the other
        // filters.
        rule.waitFor("reset") { shown() == all }

        val state = rule.vm.uiState.value
        // Only two months hold rows, this one and the one 40 days back, so single picks the older
        // month's chip.
        rule.onNodeWithText(state.availableMonths.single { it.key != state.activeMonthKey }.labelEn).performClick()
        rule.waitFor("old month") { shown() == cards("taxi") }
        rule.onNodeWithText("All Months").performClick()
        rule.waitFor("all months") { shown() == all }
        rule.tap("period_chip_today")
        // The three current rows are stamped within two seconds of now, so they count as today.
        rule.waitFor("today") { shown() == cards("noodles", "soap", "payday") }
    }

    @Test fun rowEditAndDeleteWithConfirm() {
        seedRows()
        openHistory()
        val id = rule.idOf("noodles")
        rule.tap("btn_edit_tx_$id")
        rule.waitFor("edit sheet") { rule.exists("amount_field") }
        rule.type("amount_field", "3500")
        rule.tap("save_button")
        // Waits for the stored amount first and then for the card to redraw with it.
        rule.waitFor("edited") { rule.rows.single { it.id == id }.amount == 3500.0 }
        rule.waitFor("row shows new amount") { rule.onAllNodesWithText("-" + money(3500.0)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("tx_card_$id").assert(hasAnyDescendant(hasText("-" + money(3500.0))))

        rule.tap("btn_delete_tx_$id")
        // Cancelling must leave all four rows in place.
        rule.tap("btn_cancel_delete")
        rule.waitForIdle()
        assertEquals(4, rule.rows.size)
        rule.tap("btn_delete_tx_$id")
        rule.tap("btn_confirm_delete")
        // The row must be gone from both storage and the list before the undo snackbar is checked.
        rule.waitFor("deleted") { rule.rows.none { it.id == id } && !rule.exists("tx_card_$id") }
        assertTrue(rule.exists("undo_snackbar"))
    }

    @Test fun exportCurrentPeriodStatement_sharesCsvFileAndText() {
        seedRows()
        openHistory()
        rule.tap("btn_history_export_csv")
        var chooser: Intent? = null
        // The export runs asynchronously, so this polls the activity's started intents until the
        // share chooser appears.
        rule.waitFor("share chooser started") { chooser = shadowOf(rule.activity).nextStartedActivity; chooser != null }

        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser wraps the actual SEND intent, which carries the CSV stream and the read
        // grant.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.example.fileprovider", "${uri.scheme}://${uri.authority}")
        assertTrue(uri.path!!.endsWith(".csv"))

        // The provider resolves the URI to the file it names (the file is read directly: closing a provider stream needs JDK opens).
        val name = rule.activity.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) }
        // Opens the file under the cache's reports folder by the display name that the provider
        // returned for the URI.
        val csv = File(rule.activity.cacheDir, "reports/$name").readText()
        val month = SimpleDateFormat("yyyy_MM", Locale.US).format(Date())
        // The period line uses this year and month. The income total is quoted because the
        // formatted amount contains a comma.
        assertTrue(csv, csv.contains("Period:,$month") && csv.contains("Total Income:,\"90,000 MMK\""))
        // The 40-day-old taxi row lies outside the current period, so only this month's rows are
        // exported.
        assertTrue(csv, csv.contains("noodles") && csv.contains("payday") && !csv.contains("taxi"))

        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text summarises the same period, with each note in parentheses.
        assertTrue(text, text.contains("(noodles)") && text.contains("90,000 MMK") && !text.contains("taxi"))
    }
}
