/*
 * Seeds five transactions through the activity's TrackerViewModel, switches to English, and walks
 * the Analytics screen through its period chip, its category rows with their detail dialog, and
 * its income tab. At each step it checks the donut total, each category's amount and share, and
 * which rows the dialog lists. Together these prove that the summaries, the chart and the dialog
 * are all cut by the same period and type.
 */
package com.example.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.data.model.TransactionType.EXPENSE
import com.example.data.model.TransactionType.INCOME
import com.example.ui.viewmodel.TrackerViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Analytics tab, through MainActivity -> App() -> AnalyticsScreen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class AnalyticsTabTest {
    /**
     * The lower order runs outside, so fresh singletons are in place before MainActivity starts.
     */
    @get:Rule(order = 0) val freshApp = FreshAppSingletons()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches text only inside a dialog, so a count such as "2 transactions" is not confused with
     * text on the screen behind it.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun categorySummariesChartAndRowsOfATappedCategoryFollowThePeriodAndTypeTab() {
        val vm = ViewModelProvider(rule.activity)[TrackerViewModel::class.java]
        // 400 days back lies outside both this month and the current year, so this row counts only
        // under the all-time period.
        val lastYear = System.currentTimeMillis() - 400L * 24 * 3600 * 1000
        vm.addTransaction(EXPENSE, 3000.0, "food", "Lunch", "cash")
        vm.addTransaction(EXPENSE, 1000.0, "food", "Tea", "kpay")
        vm.addTransaction(EXPENSE, 2000.0, "transport", "Bus", "cash")
        vm.addTransaction(EXPENSE, 9000.0, "food", "Old dinner", "cash", lastYear)
        vm.addTransaction(INCOME, 50000.0, "salary", "Pay", "kpay")
        // Adds are asynchronous, so this loop idles Compose and sleeps briefly until all five rows
        // reach the state; without it the screen could be checked before the data arrives.
        rule.waitUntil(5000) { rule.waitForIdle(); Thread.sleep(10); vm.uiState.value.allTransactions.size == 5 }

        rule.onNodeWithTag("nav_settings").performClick()
        // One tap moves the app from its default language to English, which the English titles and
        // labels below rely on.
        rule.onNodeWithTag("settings_language").performClick()
        rule.onNodeWithTag("nav_analytics").performClick()
        rule.onNodeWithText("Financial Analytics").assertExists()

        // This month: food 4,000 of 6,000 expense, transport 2,000; last year's dinner left out
        rule.onNodeWithTag("donut_chart").assert(hasAnyDescendant(hasText("6,000 MMK")))
        // Shares are taken of the period's expense total: 4,000 / 6,000 = 66.7% and 2,000 / 6,000
        // = 33.3%.
        rule.onNodeWithTag("category_row_food").assert(hasText("4,000 MMK")).assert(hasText("66.7%"))
        rule.onNodeWithTag("category_row_transport").assert(hasText("2,000 MMK")).assert(hasText("33.3%"))

        rule.onNodeWithTag("category_row_food").performClick()
        inDialog("2 transactions").assertExists()
        rule.onNodeWithText("Lunch").assertExists()
        rule.onNodeWithText("-1,000 MMK").assertExists()
        rule.onNodeWithText("Bus").assertDoesNotExist()
        rule.onNodeWithText("Old dinner").assertDoesNotExist()
        // onNode fails unless exactly one node matches, so this clicks the dialog's only clickable
        // node; the next check proves that the click closed the dialog.
        rule.onNode(hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        inDialog("2 transactions").assertDoesNotExist()

        // All time: last year's dinner joins the food summary
        rule.onNodeWithTag("period_chip_all").performClick()
        // All time adds last year's 9,000 dinner: food is 13,000 of 15,000 expense, which is
        // 86.7%.
        rule.onNodeWithTag("category_row_food").assert(hasText("13,000 MMK")).assert(hasText("86.7%"))
        rule.onNodeWithTag("category_row_food").performClick()
        inDialog("3 transactions").assertExists()
        rule.onNodeWithText("Old dinner").assertExists()
        rule.onNode(hasClickAction() and hasAnyAncestor(isDialog())).performClick()

        // Income tab: its own summaries and total
        rule.onNodeWithTag("tab_analytics_income").performClick()
        rule.onNodeWithTag("donut_chart").assert(hasAnyDescendant(hasText("50,000 MMK")))
        // Salary is the only income, so it carries 100.0% of the 50,000 total, and no expense
        // category appears on this tab.
        rule.onNodeWithTag("category_row_salary").assert(hasText("100.0%"))
        rule.onNodeWithTag("category_row_food").assertDoesNotExist()
    }
}
