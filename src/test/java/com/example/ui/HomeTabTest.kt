/*
 * Drives the Home tab the way a user would: the add sheets for income and expense, the exchange
 * sheet, edits from a row's detail dialog, delete with undo, wallet and period filters, and the
 * monthly budget sheet. Most tests seed rows first and then read both the stored rows and the tags
 * and texts on screen. Each test therefore checks that a tap reached storage and that the screen
 * recomputed from it. Money is always compared through the app's own formatter, so the checks hold
 * for any currency text.
 */
package com.example.ui

import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertRangeInfoEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.MainActivity
import com.example.data.model.TransactionType.EXPENSE
import com.example.data.model.TransactionType.INCOME
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home, tapped as a person would, through MainActivity -> App() -> TrackerViewModel -> Room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeTabTest {
    /**
     * The lower order runs outside, so fresh singletons are set up before the activity starts.
     */
    @get:Rule(order = 0) val freshApp = FreshAppSingletons()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun money(v: Double) = rule.vm.formatMoney(v)
    /**
     * Matches the formatted amount anywhere in the wallet card's merged text.
     */
    private fun walletShows(wallet: String, v: Double) = rule.onNodeWithTag("wallet_card_$wallet").assertTextContains(money(v))

    /**
     * Fills the add sheet in the order a user would and waits until it closes. The date is typed
     * only when one is given; otherwise the sheet's default date stays.
     */
    private fun addThroughSheet(button: String, amount: String, category: String, note: String, wallet: String, date: String? = null) {
        rule.tap(button)
        rule.waitFor("add sheet") { rule.exists("amount_field") }
        rule.type("amount_field", amount)
        rule.tap("category_$category")
        rule.type("note_field", note)
        rule.tap("payment_$wallet")
        date?.let { rule.type("date_field", it) }
        rule.tap("save_button")
        // The sheet closing is the sign that the save went through, because a refused save keeps
        // the amount field on screen.
        rule.waitFor("sheet closed") { !rule.exists("amount_field") }
    }

    @Test fun addIncomeAndExpense_savedAndShownWithTotalsAndWalletBalances() {
        rule.waitForIdle()
        addThroughSheet("btn_add_income", "50000", "salary", "june pay", "kpay")
        addThroughSheet("btn_add_expense", "12000", "food", "lunch", "cash", date = firstOfThisMonth())
        // Saving is asynchronous, so this waits until both rows reach storage before reading them.
        rule.waitFor("two rows in Room") { rule.rows.size == 2 }

        val income = rule.rows.single { it.type == "INCOME" }
        val expense = rule.rows.single { it.type == "EXPENSE" }
        assertEquals(listOf(50000.0, "salary", "june pay", "kpay"), listOf(income.amount, income.categoryId, income.note, income.paymentMethod))
        assertEquals(listOf(12000.0, "food", "lunch", "cash"), listOf(expense.amount, expense.categoryId, expense.note, expense.paymentMethod))
        // The typed date, not the time of saving, must become the expense's timestamp.
        assertEquals(firstOfThisMonth(), dayText(expense.timestamp))

        rule.onNodeWithTag("tx_item_${income.id}").assertTextContains("june pay").assertTextContains("+" + money(50000.0))
        rule.onNodeWithTag("tx_item_${expense.id}").assertTextContains("lunch").assertTextContains("-" + money(12000.0))
        // Net balance is income less expense: 50,000 - 12,000 = 38,000.
        rule.onNodeWithTag("text_net_balance").assertTextEquals(money(38000.0))
        rule.onNodeWithTag("balance_card").assert(hasAnyDescendant(hasText("+" + money(50000.0))))
            .assert(hasAnyDescendant(hasText("-" + money(12000.0))))
        // Each wallet sums only its own rows: cash shows -12,000 and kpay shows +50,000.
        walletShows("cash", -12000.0)
        walletShows("kpay", 50000.0)

        // A blank amount is refused and the sheet stays open.
        rule.tap("btn_add_expense")
        rule.waitFor("add sheet") { rule.exists("amount_field") }
        rule.tap("save_button")
        rule.waitForIdle()
        assertEquals(true, rule.exists("amount_field"))
        // Still two rows, so the refused save stored nothing.
        assertEquals(2, rule.rows.size)
    }

    @Test fun exchangeKpayToCashWithFee_changesBothWallets() {
        rule.waitForIdle()
        rule.seed(Seed(INCOME, 100000.0, "salary", "pay", "kpay"))
        rule.tap("btn_exchange")
        rule.waitFor("exchange sheet") { rule.exists("fee_field") }
        rule.tap("direction_kpay_to_cash")
        rule.type("amount_field", "30000")
        rule.type("fee_field", "500")
        rule.tap("save_button")
        rule.waitFor("transfer saved") { rule.rows.size == 2 }

        val t = rule.rows.single { it.type == "TRANSFER" }
        // A transfer is a single row holding the source wallet, target wallet, amount and fee.
        assertEquals(listOf("kpay", "cash", 30000.0, 500.0), listOf(t.paymentMethod, t.transferToWallet, t.amount, t.transferFee))
        rule.waitFor("wallets updated") { rule.vm.uiState.value.cashBalance == 30000.0 }
        walletShows("cash", 30000.0)
        // The fee comes out of the source wallet: kpay 100,000 - 30,000 - 500 = 69,500, while cash
        // gains 30,000.
        walletShows("kpay", 69500.0)
        // Net balance drops by only the fee: 100,000 - 500 = 99,500.
        rule.onNodeWithTag("text_net_balance").assertTextEquals(money(99500.0))
        rule.onNodeWithTag("tx_item_${t.id}").assertIsDisplayed()
    }

    @Test fun editTransactionAndTransferFromDetailDialog() {
        rule.waitForIdle()
        rule.seed(Seed(EXPENSE, 5000.0, "food", "tea", "cash"))
        // The transfer is added through the view model rather than the sheet, so this test edits
        // one row of each kind.
        rule.vm.addTransfer(com.example.data.model.TransferDirection.KPAY_TO_CASH, 10000.0, 100.0, "atm")
        rule.waitFor("transfer") { rule.rows.size == 2 }
        val teaId = rule.idOf("tea")
        val atmId = rule.idOf("atm")

        rule.tap("tx_item_$teaId")
        rule.tap("btn_edit_tx_$teaId")
        rule.waitFor("edit sheet") { rule.exists("amount_field") }
        rule.type("amount_field", "8000")
        rule.tap("category_transport")
        rule.type("note_field", "bus")
        rule.tap("payment_kpay")
        rule.tap("save_button")
        rule.waitFor("edit saved") { rule.rows.any { it.note == "bus" } }
        val edited = rule.rows.single { it.id == teaId }
        // The type stays EXPENSE while the amount, category and wallet change.
        assertEquals(listOf(8000.0, "transport", "kpay", "EXPENSE"), listOf(edited.amount, edited.categoryId, edited.paymentMethod, edited.type))

        rule.tap("tx_item_$atmId")
        rule.tap("btn_edit_tx_$atmId")
        rule.waitFor("exchange edit sheet") { rule.exists("fee_field") }
        rule.tap("direction_cash_to_kpay")
        rule.type("amount_field", "20000")
        rule.type("fee_field", "200")
        rule.tap("save_button")
        rule.waitFor("transfer edited") { rule.rows.single { it.id == atmId }.amount == 20000.0 }
        val t = rule.rows.single { it.id == atmId }
        // Editing changes the existing transfer row in place, so there are still two rows.
        assertEquals(listOf("cash", "kpay", 200.0, 2), listOf(t.paymentMethod, t.transferToWallet, t.transferFee, rule.rows.size))
        // With the direction reversed, cash pays 20,000 + 200 fee = -20,200, and kpay gets 20,000
        // less the 8,000 expense = 12,000.
        walletShows("cash", -20200.0)
        walletShows("kpay", 12000.0)
        rule.onNodeWithTag("tx_item_$teaId").assertTextContains("bus")
    }

    @Test fun deleteWithConfirm_thenUndoWithinEightSeconds() {
        rule.waitForIdle()
        rule.seed(Seed(EXPENSE, 3000.0, "food", "snack", "cash"), Seed(EXPENSE, 700.0, "food", "gum", "cash"))
        val snack = rule.rows.single { it.note == "snack" }

        rule.tap("tx_item_${snack.id}")
        rule.tap("btn_delete_tx_${snack.id}")
        rule.tap("btn_confirm_delete")
        rule.waitFor("row deleted") { rule.rows.none { it.id == snack.id } }
        rule.waitFor("row gone") { !rule.exists("tx_item_${snack.id}") }
        rule.onNodeWithTag("undo_snackbar").assertIsDisplayed()
        rule.onNodeWithTag("undo_button").performClick()
        rule.waitFor("row restored") { rule.rows.any { it.id == snack.id } }
        // The restored row equals the one read before deleting, including its id and every field.
        assertEquals(snack, rule.rows.single { it.id == snack.id })
        rule.waitFor("row shown") { rule.exists("tx_item_${snack.id}") }
        // Tapping undo also dismisses the snackbar.
        assertEquals(false, rule.exists("undo_snackbar"))

        // After the 8 seconds the undo offer is gone and the row stays deleted.
        val gumId = rule.idOf("gum")
        rule.tap("tx_item_$gumId")
        rule.tap("btn_delete_tx_$gumId")
        rule.tap("btn_confirm_delete")
        rule.waitFor("undo offered") { rule.exists("undo_snackbar") }
        // Advances the main looper by nine seconds, past the eight-second undo window, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        rule.waitFor("undo expired") { !rule.exists("undo_snackbar") }
        // Only snack's id remains, so the expired offer restored nothing.
        assertEquals(listOf(snack.id), rule.rows.map { it.id })
    }

    @Test fun homeOverview_walletFilterPeriodChipsRecentSixAndViewAll() {
        rule.waitForIdle()
        val now = System.currentTimeMillis()
        // Three days before the first of this month always falls in last month.
        val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.DAY_OF_MONTH, -3) }.timeInMillis
        rule.seed(
            *(0..5).map { Seed(EXPENSE, 1000.0, "food", "r$it", if (it % 2 == 0) "cash" else "kpay", now - it * 1000L) }.toTypedArray(),
            Seed(INCOME, 100000.0, "salary", "r6", "cash", now - 6000L),
            Seed(INCOME, 40000.0, "gift", "old", "kpay", lastMonth)
        )
        fun shown() = rule.tagsStartingWith("tx_item_")
        fun items(vararg notes: String) = notes.map { "tx_item_${rule.idOf(it)}" }.toSet()

        // Rows alternate wallets: r0, r2 and r4 on cash, r1, r3 and r5 on kpay, each a second
        // older than the last. Only the six newest rows are listed, so the older r6 is left out.
        rule.waitFor("recent six") { shown() == items("r0", "r1", "r2", "r3", "r4", "r5") }
        rule.onNodeWithTag("monthly_budget_card").assertIsDisplayed()
        // Wallet balances span all time: cash is 100,000 - 3 × 1,000 = 97,000, and kpay is last
        // month's 40,000 - 3,000 = 37,000.
        walletShows("cash", 97000.0)
        walletShows("kpay", 37000.0)
        // The balance card counts only this month's income, so last month's 40,000 is not
        // included.
        rule.onNodeWithTag("balance_card").assert(hasAnyDescendant(hasText("+" + money(100000.0))))

        rule.tap("wallet_chip_kpay")
        rule.waitFor("kpay rows") { shown() == items("r1", "r3", "r5") }
        rule.onNodeWithTag("text_net_balance").assertTextEquals(money(37000.0))
        rule.tap("wallet_card_cash")
        // Tapping the wallet card filters the same way its chip does; the cash list has four rows,
        // including r6.
        rule.waitFor("cash rows") { shown() == items("r0", "r2", "r4", "r6") }
        rule.onNodeWithTag("text_net_balance").assertTextEquals(money(97000.0))
        rule.tap("wallet_chip_all")
        rule.waitFor("all rows") { shown() == items("r0", "r1", "r2", "r3", "r4", "r5") }

        rule.tap("period_chip_all")
        // All time adds last month's 40,000 gift: 100,000 + 40,000 = 140,000.
        rule.waitFor("all-time income") { rule.vm.uiState.value.totalIncome == 140000.0 }
        rule.onNodeWithTag("balance_card").assert(hasAnyDescendant(hasText("+" + money(140000.0))))
        rule.tap("period_chip_today")
        // Today drops the gift again, leaving the 100,000 paid today.
        rule.waitFor("today income") { rule.vm.uiState.value.totalIncome == 100000.0 }

        rule.tap("btn_view_all_records")
        rule.waitFor("History open") { rule.exists("search_bar") }
    }

    @Test fun setMonthlyBudget_cardShowsUsage() {
        rule.waitForIdle()
        rule.seed(Seed(EXPENSE, 25000.0, "bills", "power", "cash"))
        rule.tap("monthly_budget_card")
        rule.waitFor("budget sheet") { rule.exists("budget_field") }
        rule.type("budget_field", "abc")
        rule.tap("save_button")
        rule.waitForIdle()
        // Text that is not a number is refused, and the sheet stays open.
        assertEquals(true, rule.exists("budget_field"))
        rule.type("budget_field", "100000")
        rule.tap("save_button")
        rule.waitFor("budget sheet closed") { !rule.exists("budget_field") }
        rule.waitFor("budget saved") { rule.vm.uiState.value.monthlyBudget == 100000.0 }
        // Usage reads as this month's spending over the budget.
        rule.onNodeWithTag("text_budget_usage", useUnmergedTree = true).assertTextEquals("${money(25000.0)} / ${money(100000.0)}")
        // Progress is 25,000 / 100,000 = 0.25 on a 0..1 range.
        rule.onNodeWithTag("budget_progress", useUnmergedTree = true).assertRangeInfoEquals(ProgressBarRangeInfo(0.25f, 0f..1f))
        rule.onNodeWithTag("monthly_budget_card").assertTextContains("25%", substring = true)
    }
}
