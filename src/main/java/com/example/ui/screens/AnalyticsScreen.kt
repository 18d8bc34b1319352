/*
 * Renders an analytics screen that switches between expense and income breakdowns and opens a
 * per-category transaction list. AnalyticsScreen holds two pieces of local state: the chosen
 * transaction type and the chosen category summary. The type decides which summary list and
 * formatted total feed both the donut chart and the breakdown list. Picking a breakdown row stores
 * that summary, which makes CategoryTransactionsDialog appear with the matching transactions, each
 * drawn by TransactionItem. Dismissing the dialog clears the stored summary to close it. Period
 * changes are not handled here; they are passed up through onPeriodSelected and come back as a new
 * uiState.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.ui.components.CategoryBreakdownList
import com.example.ui.components.DonutChart
import com.example.ui.components.IncomeVsExpenseComparisonCard
import com.example.ui.components.PeriodFilterChips
import com.example.ui.components.getCategoryIcon
import com.example.ui.theme.ExpenseRose
import com.example.ui.theme.IncomeEmerald
import com.example.ui.viewmodel.CategorySummary
import com.example.ui.viewmodel.TrackerUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Takes its summaries and formatted totals ready-made from the caller and only chooses between
 * them; formatAmountFn is used only inside the category dialog.
 */
@Composable
fun AnalyticsScreen(
    uiState: TrackerUiState,
    expenseSummaries: List<CategorySummary>,
    incomeSummaries: List<CategorySummary>,
    formattedIncome: String,
    formattedExpense: String,
    onPeriodSelected: (TimePeriodFilter) -> Unit,
    formatAmountFn: (Double) -> String,
    modifier: Modifier = Modifier
) {
    val lang = uiState.language
    // remember keeps the tab choice across recompositions, starting on EXPENSE, but it resets when
    // the composable leaves composition.
    var selectedTypeTab by remember { mutableStateOf(TransactionType.EXPENSE) }
    // Null means no dialog is shown; any non-null value opens the dialog composed after the list.
    var selectedCategory by remember { mutableStateOf<CategorySummary?>(null) }

    // Summaries and total are picked from the same tab value, so the chart and list always switch
    // together.
    val summaries = if (selectedTypeTab == TransactionType.EXPENSE) expenseSummaries else incomeSummaries
    val totalFormatted = if (selectedTypeTab == TransactionType.EXPENSE) formattedExpense else formattedIncome
    // Any language other than MYANMAR falls back to the English label.
    val totalLabel = if (lang == AppLanguage.MYANMAR) {
        if (selectedTypeTab == TransactionType.EXPENSE) "ထွက်ငွေ စုစုပေါင်း" else "ဝင်ငွေ စုစုပေါင်း"
    } else {
        if (selectedTypeTab == TransactionType.EXPENSE) "Total Expense" else "Total Income"
    }

    // Each section below is a single item, so the 16 dp spacing falls between sections rather than
    // between breakdown rows.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Title
        item {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = if (lang == AppLanguage.MYANMAR) "အသုံးစရိတ် သုံးသပ်ချက်" else "Financial Analytics",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground
            )
        }

        // Date Period Filter Chips
        item {
            // The selected period is read from uiState, so the chips only change after the caller
            // handles onPeriodSelected and supplies new state.
            PeriodFilterChips(
                selectedPeriod = uiState.selectedPeriod,
                language = lang,
                onPeriodSelected = onPeriodSelected
            )
        }

        // Top Overview Totals Comparison Bar
        item {
            // Shows both totals side by side whichever tab is selected.
            IncomeVsExpenseComparisonCard(
                income = uiState.totalIncome,
                expense = uiState.totalExpense,
                lang = lang,
                formattedIncome = formattedIncome,
                formattedExpense = formattedExpense
            )
        }

        // Custom Row Color Tab
        item {
            val expenseLabel = if (lang == AppLanguage.MYANMAR) "ထွက်ငွေ ခွဲခြမ်းစိတ်ဖြာချက်" else "Expense Breakdown"
            val incomeLabel = if (lang == AppLanguage.MYANMAR) "ဝင်ငွေ ခွဲခြမ်းစိတ်ဖြာချက်" else "Income Breakdown"
            // The list order fixes the tab indices, EXPENSE at 0 and INCOME at 1, which must match
            // selectedIndex just below.
            val tabs = listOf(
                TransactionType.EXPENSE to expenseLabel,
                TransactionType.INCOME to incomeLabel
            )
            val selectedIndex = if (selectedTypeTab == TransactionType.EXPENSE) 0 else 1
            // The indicator colour follows the tab as well: rose for expense and emerald for
            // income.
            TabRow(
                selectedTabIndex = selectedIndex,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).fillMaxWidth(),
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                indicator = { tabPositions ->
                    TabRowDefaults.SecondaryIndicator(
                        modifier = Modifier.tabIndicatorOffset(tabPositions[selectedIndex]),
                        height = 3.dp,
                        color = if (selectedTypeTab == TransactionType.EXPENSE) ExpenseRose else IncomeEmerald
                    )
                }
            ) {
                // Clicking a tab only sets selectedTypeTab, and the recomposition that follows
                // swaps the summaries, total and label; the test tag becomes, for example,
                // "tab_analytics_income".
                tabs.forEach { (type, label) ->
                    val isSelected = selectedTypeTab == type
                    Tab(
                        selected = isSelected,
                        onClick = { selectedTypeTab = type },
                        modifier = Modifier.testTag("tab_analytics_${type.name.lowercase()}"),
                        text = {
                            Text(
                                text = label,
                                fontSize = 13.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                color = if (isSelected) {
                                    // A selected tab's text takes its type colour, while an
                                    // unselected tab's text stays in the neutral variant colour.
                                    if (type == TransactionType.EXPENSE) ExpenseRose else IncomeEmerald
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                }
                            )
                        }
                    )
                }
            }
        }

        // Donut Pie Chart view
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // Receives the same list as the breakdown below, including an empty one when there
                // is no data.
                DonutChart(
                    summaries = summaries,
                    totalFormatted = totalFormatted,
                    totalLabel = totalLabel
                )
            }
        }

        // Breakdown rows list
        item {
            val breakdownLabel = if (lang == AppLanguage.MYANMAR) "အမျိုးအစားအလိုက် အချိုးအစားများ" else "Category Breakdown"
            Text(
                text = breakdownLabel,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground
            )
        }

        item {
            // An empty list shows a message instead of the breakdown, so no category can be picked
            // and the dialog cannot open.
            if (summaries.isEmpty()) {
                Text(
                    text = if (lang == AppLanguage.MYANMAR) "ဤကာလအတွက် အချက်အလက် မရှိသေးပါ" else "No data for this period",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.outline
                )
            } else {
                // Selecting a row stores the whole summary, and the dialog reads the category from
                // it.
                CategoryBreakdownList(
                    summaries = summaries,
                    lang = lang,
                    selectedTypeTab = selectedTypeTab,
                    currency = uiState.currency,
                    onCategorySelected = { selectedCategory = it }
                )
            }
        }

        // Bottom spacer
        item {
            // Adds 100 dp of scrollable space after the last section.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }

    // Copying the delegated state into a local val allows the null check to smart-cast it.
    val current = selectedCategory
    if (current != null) {
        // Matches on category id and on the type string equal to the enum name, so on the expense
        // tab only entries stored as "EXPENSE" qualify; the list is rebuilt on every recomposition
        // while the dialog is open.
        val categoryTransactions = uiState.transactions
            .filter {
                it.categoryId == current.category.id && it.type == selectedTypeTab.name
            }
        // Composed outside the LazyColumn so it overlays the screen, and its onDismiss clears the
        // state that keeps it visible.
        CategoryTransactionsDialog(
            summary = current,
            transactions = categoryTransactions,
            lang = lang,
            formatAmountFn = formatAmountFn,
            onDismiss = { selectedCategory = null }
        )
    }
}

/**
 * Shows one category's header, its transaction count and a scrollable list of those transactions,
 * all drawn in the category colour.
 */
@Composable
private fun CategoryTransactionsDialog(
    summary: CategorySummary,
    transactions: List<TransactionEntity>,
    lang: AppLanguage,
    formatAmountFn: (Double) -> String,
    onDismiss: () -> Unit
) {
    // colorHex is read directly as a packed ARGB colour value, so its alpha bits affect how the
    // colour appears.
    val categoryColor = Color(summary.category.colorHex)
    // Non-Myanmar languages use the English category name.
    val categoryName = if (lang == AppLanguage.MYANMAR) summary.category.nameMm else summary.category.nameEn
    // Remembered so one formatter serves every row; Locale.US keeps month abbreviations and the
    // AM/PM marker in English whatever the app language is.
    val formatter = remember { SimpleDateFormat("dd MMM yyyy • hh:mm a", Locale.US) }

    // Turning off the platform default width lets the full-width Surface with 18 dp side padding
    // set the dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The 620 dp height cap means a long list scrolls inside the LazyColumn rather than
        // stretching the dialog.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .heightIn(max = 620.dp),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 15% alpha copy of the category colour gives the icon a pale circular
                    // backdrop, while the icon itself is tinted with the full colour.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(categoryColor.copy(alpha = 0.15f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = getCategoryIcon(summary.category.iconKey),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = categoryColor
                        )
                    }
                    // Weight 1 lets the name and count take the leftover width, keeping the close
                    // button at the far end.
                    Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(
                            text = categoryName,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The count is the size of the filtered list passed in, so three matching
                        // entries read "3 transactions".
                        Text(
                            text = "${transactions.size} ${if (lang == AppLanguage.MYANMAR) "ကြိမ် စာရင်းသွင်းထားသည်" else "transactions"}",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The close button and a tap outside the dialog both call the same onDismiss.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are keyed by transaction id, so ids must be unique within the list;
                    // Compose rejects duplicate keys.
                    items(
                        transactions,
                        key = { it.id }
                    ) { transaction ->
                        TransactionItem(
                            transaction = transaction,
                            formatAmount = formatAmountFn,
                            categoryColor = categoryColor,
                            formatter = formatter,
                            categoryName = categoryName
                        )
                    }
                }
            }
        }
    }
}

/**
 * One row of the category dialog: the category colour, the note (or the category name when the
 * note is blank), the date and the amount signed by its type.
 */
@Composable
private fun TransactionItem(
    transaction: TransactionEntity,
    formatAmount: (Double) -> String,
    categoryColor: Color,
    formatter: SimpleDateFormat,
    categoryName: String
) {
    // Type is stored as a string and compared with the enum name; any value other than "INCOME" is
    // drawn as an expense.
    val isIncome = transaction.type == TransactionType.INCOME.name
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("analytics_tx_${transaction.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 10 dp dot in the category colour links each row to the dialog header.
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(categoryColor, CircleShape)
        )
        // Weight 1 gives the text column the leftover width, so the amount stays at the right edge
        // and long notes are cut with an ellipsis.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(
                text = transaction.note.ifBlank { categoryName },
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The timestamp is passed to Date(long), so it is read as milliseconds since the
            // epoch.
            Text(
                text = formatter.format(Date(transaction.timestamp)),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The sign comes from the type and not from the amount, so an expense of 1500.0 shows "-"
        // followed by formatAmount(1500.0), in rose.
        Text(
            text = "${if (isIncome) "+" else "-"}${formatAmount(transaction.amount)}",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = if (isIncome) IncomeEmerald else ExpenseRose
        )
    }
}
