/*
 * Builds the home dashboard as one scrolling LazyColumn from a single TrackerUiState snapshot and
 * amount strings the caller has already formatted. The screen keeps no state of its own except one
 * remembered month label. Every selection, add, edit, delete and navigation action goes out
 * through the callback parameters, and the result comes back as a new uiState on recomposition.
 * Items appear in a fixed order: greeting header, wallet filter, balance card, two-wallet
 * overview, period chips, budget card, recent-transactions header, then up to six transaction rows
 * or an empty-state card, and a closing spacer.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.TimePeriodFilter
import com.example.data.model.WalletType
import com.example.ui.components.BalanceCard
import com.example.ui.components.DualWalletOverviewCard
import com.example.ui.components.MonthlyBudgetCard
import com.example.ui.components.PeriodFilterChips
import com.example.ui.components.TransactionItem
import com.example.ui.components.WalletFilterBar
import com.example.ui.theme.CobaltContainer
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.IncomeEmerald
import com.example.ui.theme.OnCobaltContainer
import com.example.ui.viewmodel.TrackerUiState

/**
 * Each card gets both the raw numbers from uiState and the caller's preformatted strings.
 * onEditTransaction and onAccountClick default to no-ops, so the edit action and the avatar tap do
 * nothing unless the caller passes handlers.
 */
@Composable
fun HomeScreen(
    uiState: TrackerUiState,
    formattedBalance: String,
    formattedIncome: String,
    formattedExpense: String,
    formattedBudget: String,
    formattedCashBalance: String,
    formattedKpayBalance: String,
    onPeriodSelected: (TimePeriodFilter) -> Unit,
    onWalletSelected: (WalletType) -> Unit,
    onAddIncomeClick: () -> Unit,
    onAddExpenseClick: () -> Unit,
    onExchangeClick: () -> Unit,
    onViewAllRecordsClick: () -> Unit,
    onBudgetClick: () -> Unit,
    onToggleLanguage: () -> Unit,
    onDeleteTransaction: (TransactionEntity) -> Unit,
    onEditTransaction: (TransactionEntity) -> Unit = {},
    formatAmountFn: (Double) -> String,
    onAccountClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Read once and handed to every child. Any value other than AppLanguage.MYANMAR falls through
    // to the English text in each if/else below.
    val language = uiState.language

    // Up to 6 transactions from the filtered list, falling back to all transactions
    val recentTransactions = if (uiState.transactions.isNotEmpty()) {
        // take(6) returns the whole list when it has fewer than six entries. For example, four
        // filtered transactions give four rows and no padding.
        uiState.transactions.take(6)
    } else {
        // Reached only when the filtered list is empty. The unfiltered list is still capped at six
        // entries.
        uiState.allTransactions.take(6)
    }

    // The caller's modifier comes first in the chain, so its own constraints apply before
    // fillMaxSize and the 16dp side padding. spacedBy puts 16dp between consecutive items, not
    // inside them.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Top welcome row
        item {
            Spacer(modifier = Modifier.height(10.dp))
            // SpaceBetween pins the greeting group to the start and the avatar circle to the end
            // of the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives this group all the width the 44dp avatar leaves free, so long
                // greeting or month text is squeezed here instead of pushing the avatar off the
                // row.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(11.dp)
                ) {
                    // A white 48dp tile with 15dp rounded corners and a light shadow holds the
                    // brand mark.
                    Surface(
                        modifier = Modifier.size(48.dp),
                        shape = RoundedCornerShape(15.dp),
                        color = Color.White,
                        shadowElevation = 3.dp
                    ) {
                        // The brand mark is drawn inside the tile above, which also sets its size.
                        ComposableSingletons.brandIcon()
                    }
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = if (language == AppLanguage.MYANMAR) "မင်္ဂလာပါ \uD83D\uDC4B" else "Hello \uD83D\uDC4B",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            text = if (language == AppLanguage.MYANMAR) "ငွေစာရင်း" else "My Money",
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        // Subtitle with current month
                        val activeMonthKey = uiState.activeMonthKey
                        val availableMonths = uiState.availableMonths
                        // Recomputed when the month key, the month list or the language changes.
                        // If no entry matches, as with an empty list, the raw activeMonthKey is
                        // shown instead of a label.
                        val monthLabel = remember(activeMonthKey, availableMonths, language) {
                            // firstOrNull stops at the first entry whose key equals
                            // activeMonthKey, so if keys repeat, the earlier entry wins. With
                            // English selected, that entry's labelEn is shown; with Myanmar
                            // selected, its labelMm is shown.
                            availableMonths.firstOrNull { it.key == activeMonthKey }?.let {
                                if (language == AppLanguage.MYANMAR) it.labelMm else it.labelEn
                            } ?: activeMonthKey
                        }
                        // The month label is shown in the brand colour, smaller than the title
                        // above it.
                        Text(
                            text = monthLabel,
                            color = CobaltPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // Avatar circle matching account state (Login/Profile shortcut)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(
                            if (uiState.isLoggedIn) IncomeEmerald else CobaltContainer,
                            CircleShape
                        )
                        .clickable { onAccountClick() }
                        .testTag("header_profile_account"),
                    contentAlignment = Alignment.Center
                ) {
                    // Uses the first character of userName, else of userEmail, else the literal
                    // "U". The name is tried first even when the email is also set. A name such as
                    // "maya" gives "M" after uppercasing below.
                    val initial = uiState.userName?.take(1)
                        ?: uiState.userEmail?.take(1)
                        ?: "U"
                    // The text colour follows the same isLoggedIn test as the circle background
                    // above. That gives white on emerald when logged in and OnCobaltContainer on
                    // the cobalt container otherwise.
                    Text(
                        text = initial.uppercase(),
                        color = if (uiState.isLoggedIn) Color.White else OnCobaltContainer,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Wallet Switcher / Filter Chips
        item {
            // This bar and the overview card below share one onWalletSelected callback. A choice
            // made in either one ends up in the same uiState.selectedWallet and highlights both.
            WalletFilterBar(
                selectedWallet = uiState.selectedWallet,
                language = language,
                onWalletSelected = onWalletSelected
            )
        }

        // Balance Summary Section
        item {
            // The totals come as already filtered in uiState. The same totalExpense and
            // formattedExpense are also passed to the budget card further down.
            BalanceCard(
                netBalance = uiState.netBalance,
                totalIncome = uiState.totalIncome,
                totalExpense = uiState.totalExpense,
                selectedWallet = uiState.selectedWallet,
                language = language,
                formattedBalance = formattedBalance,
                formattedIncome = formattedIncome,
                formattedExpense = formattedExpense,
                onAddIncomeClick = onAddIncomeClick,
                onAddExpenseClick = onAddExpenseClick,
                onExchangeClick = onExchangeClick
            )
        }

        // Dual-Wallet Overviews (Cash / KPay)
        item {
            // Receives the per-wallet balances and income/expense figures for both wallets
            // together, plus the current selection, so the card can highlight the selected wallet
            // and change it through onWalletSelected.
            DualWalletOverviewCard(
                cashBalance = uiState.cashBalance,
                kpayBalance = uiState.kpayBalance,
                cashIncome = uiState.cashIncome,
                cashExpense = uiState.cashExpense,
                kpayIncome = uiState.kpayIncome,
                kpayExpense = uiState.kpayExpense,
                selectedWallet = uiState.selectedWallet,
                language = language,
                formattedCashBalance = formattedCashBalance,
                formattedKpayBalance = formattedKpayBalance,
                onWalletSelected = onWalletSelected
            )
        }

        // Time Period Filters
        item {
            // Choosing a period is only reported upward. The totals and list change once the
            // caller provides a new uiState with the new selectedPeriod.
            PeriodFilterChips(
                selectedPeriod = uiState.selectedPeriod,
                language = language,
                onPeriodSelected = onPeriodSelected
            )
        }

        // Monthly Budget Card
        item {
            // The card receives budgetSpentPercentage as computed in uiState, next to the raw
            // budget and expense and their formatted strings.
            MonthlyBudgetCard(
                monthlyBudget = uiState.monthlyBudget,
                budgetSpentPercentage = uiState.budgetSpentPercentage,
                totalExpense = uiState.totalExpense,
                language = language,
                formattedBudget = formattedBudget,
                formattedExpense = formattedExpense,
                onBudgetClick = onBudgetClick
            )
        }

        // Recent Summary Header Section
        item {
            // The title sits at the start and the View All button at the end, with 4dp inset so
            // the row lines up with the cards' content.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (language == AppLanguage.MYANMAR) "လတ်တလော စာရင်းများ" else "Recent Transactions",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                // The test tag lets UI tests find this button. Tapping it only calls
                // onViewAllRecordsClick, so the navigation is left to the caller.
                TextButton(
                    onClick = onViewAllRecordsClick,
                    modifier = Modifier.testTag("btn_view_all_records")
                ) {
                    Text(
                        text = if (language == AppLanguage.MYANMAR) "အားလုံးကြည့်ရန်" else "View All",
                        color = CobaltPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A 4dp gap keeps the label from touching the 16dp arrow icon inside the
                    // button's row content.
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(
                        imageVector = Icons.Default.ArrowForward,
                        contentDescription = "View All",
                        modifier = Modifier.size(16.dp),
                        tint = CobaltPrimary
                    )
                }
            }
        }

        // Transactions Preview list
        if (recentTransactions.isEmpty()) {
            item {
                // The empty-state card uses surface colour with a 1dp outlineVariant border and
                // extra vertical padding, so it reads as a placeholder rather than a transaction
                // row.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // 28dp inner padding and 8dp spacing centre the receipt icon above the
                    // message.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Receipt,
                            contentDescription = "No records",
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.outline
                        )
                        Text(
                            text = if (language == AppLanguage.MYANMAR) "ဤကာလ/ပိုက်ဆံအိတ်အတွက် စာရင်းမရှိသေးပါ" else "No transactions for this wallet/period",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        } else {
            // Keying by id lets Compose keep each row's state with its transaction when the list
            // reorders or an entry is deleted. Ids must be unique within these rows, because
            // LazyColumn throws on duplicate keys.
            items(
                items = recentTransactions,
                key = { it.id }
            ) { transaction ->
                TransactionItem(
                    transaction = transaction,
                    language = language,
                    formattedAmount = formatAmountFn(transaction.amount),
                    onDeleteClick = { onDeleteTransaction(transaction) },
                    onEditClick = { onEditTransaction(transaction) }
                )
            }
        }

        // The last item of the list, placed after either the rows or the empty-state card.
        item {
            // This item's scope is passed to the spacer helper, which closes the list below the
            // final entry.
            ComposableSingletons.listBottomSpacer(this)
        }
    }
}
