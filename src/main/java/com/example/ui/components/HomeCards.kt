/*
 * Draws the home screen's summary cards: the overall balance card with its entry buttons, two
 * wallet tiles side by side, and the monthly budget card. Callers pass raw Doubles, which drive
 * the sign, colour and threshold choices, together with pre-formatted strings that are shown as
 * they are, so both must describe the same amount. formatPlainAmount formats the tile figures that
 * arrive only as Doubles. Every tap is reported through a callback, and none of these composables
 * keeps state of its own.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AppLanguage
import com.example.data.model.WalletType
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.ExpenseRose
import com.example.ui.theme.ExpenseRoseContainer
import com.example.ui.theme.IncomeEmerald
import com.example.ui.theme.IncomeEmeraldContainer
import com.example.ui.theme.WarningAmber
import java.text.NumberFormat
import java.util.Locale

/**
 * Whole-number amount with US comma grouping, for the figures that arrive without a formatted
 * string of their own.
 */
internal fun formatPlainAmount(amount: Double): String {
    // A new US-locale instance is made on each call, so the grouping comma and the digits stay the
    // same whatever the device locale is.
    val nf = NumberFormat.getNumberInstance(Locale.US)
    // With no fraction digits, NumberFormat rounds half-even, so 1234.5 gives "1,234" and 1235.5
    // gives "1,236".
    nf.maximumFractionDigits = 0
    // A negative value keeps its minus, so -1500.0 becomes "-1,500".
    return nf.format(amount)
}

/**
 * Net balance of the selected wallet and period with its income and expense totals, and the three
 * entry actions: add income, add expense and wallet exchange.
 */
@Composable
fun BalanceCard(
    netBalance: Double,
    totalIncome: Double,
    totalExpense: Double,
    selectedWallet: WalletType,
    language: AppLanguage,
    formattedBalance: String,
    formattedIncome: String,
    formattedExpense: String,
    onAddIncomeClick: () -> Unit,
    onAddExpenseClick: () -> Unit,
    onExchangeClick: () -> Unit
) {
    // isMm is worked out once and picks the Myanmar or English text for every string on this card.
    val isMm = language == AppLanguage.MYANMAR
    // ALL gets a fixed total title. Any other wallet has its localized name inserted, so in
    // English the title is the wallet's nameEn followed by "Balance".
    val title = when {
        selectedWallet == WalletType.ALL -> if (isMm) "စုစုပေါင်း လက်ကျန်ငွေ" else "Total Balance"
        isMm -> "${selectedWallet.nameMm} လက်ကျန်ငွေ"
        else -> "${selectedWallet.nameEn} Balance"
    }
    // The card is filled with the primary colour, which is why the texts below use white or the
    // light container colours instead of the theme's on-surface colours.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("balance_card"),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = CobaltPrimary),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title is white at 85% opacity, a step dimmer than the balance beneath it.
            Text(
                text = title,
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            // A negative balance is tinted so an overspent wallet stands out.
            Text(
                text = formattedBalance,
                modifier = Modifier.testTag("text_net_balance"),
                color = if (netBalance < 0) ExpenseRoseContainer else Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // Equal weights split the row in half between income and expense, however long their
            // strings are.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The plus is added only for a positive total, so an income of 0.0 shows
                // formattedIncome unsigned. formattedIncome is expected to carry no sign of its
                // own.
                BalanceFigure(
                    label = if (isMm) "ဝင်ငွေ" else "Income",
                    value = if (totalIncome > 0) "+$formattedIncome" else formattedIncome,
                    color = IncomeEmeraldContainer,
                    modifier = Modifier.weight(1f)
                )
                // The minus follows the same rule: if formattedExpense is "2,500" for a total of
                // 2500.0 it shows "-2,500", and a zero total stays unsigned.
                BalanceFigure(
                    label = if (isMm) "ထွက်ငွေ" else "Expense",
                    value = if (totalExpense > 0) "-$formattedExpense" else formattedExpense,
                    color = ExpenseRoseContainer,
                    modifier = Modifier.weight(1f)
                )
            }
            // Each of the three buttons takes a third of the width. Their labels are limited to
            // one line, so long Myanmar text is clipped instead of wrapping.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The buttons are white with coloured content, so the content colour tints both
                // the icon and the label.
                BalanceAction(
                    text = if (isMm) "ဝင်ငွေ ထည့်ရန်" else "Add Income",
                    icon = Icons.Default.Add,
                    color = IncomeEmerald,
                    tag = "btn_add_income",
                    onClick = onAddIncomeClick,
                    modifier = Modifier.weight(1f)
                )
                BalanceAction(
                    text = if (isMm) "ထွက်ငွေ ထည့်ရန်" else "Add Expense",
                    icon = Icons.Default.Remove,
                    color = ExpenseRose,
                    tag = "btn_add_expense",
                    onClick = onAddExpenseClick,
                    modifier = Modifier.weight(1f)
                )
                // Exchange reuses the card's primary colour as its content colour on the white
                // button.
                BalanceAction(
                    text = if (isMm) "ငွေလဲ" else "Exchange",
                    icon = Icons.Default.SwapHoriz,
                    color = CobaltPrimary,
                    tag = "btn_exchange",
                    onClick = onExchangeClick,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * One labelled figure on the balance card: a dimmed white label above the value drawn in the given
 * colour.
 */
@Composable
private fun BalanceFigure(label: String, value: String, color: Color, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(text = label, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
        Text(text = value, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A compact white action button. The weight comes in through modifier, and the test tag is
 * appended to it.
 */
@Composable
private fun BalanceAction(
    text: String,
    icon: ImageVector,
    color: Color,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // The text-button content padding keeps the three buttons narrow enough to share one row.
    Button(
        onClick = onClick,
        modifier = modifier.testTag(tag),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = color),
        contentPadding = ButtonDefaults.TextButtonContentPadding
    ) {
        // The icon has no content description because the label beside it already names the
        // action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
        Text(text = text, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * The Cash and KPay wallets side by side. Tapping one selects it through onWalletSelected; the
 * selected one is outlined.
 */
@Composable
fun DualWalletOverviewCard(
    cashBalance: Double,
    kpayBalance: Double,
    cashIncome: Double,
    cashExpense: Double,
    kpayIncome: Double,
    kpayExpense: Double,
    selectedWallet: WalletType,
    language: AppLanguage,
    formattedCashBalance: String,
    formattedKpayBalance: String,
    onWalletSelected: (WalletType) -> Unit
) {
    // Only CASH and KPAY have tiles. When WalletType.ALL is selected, neither tile is outlined.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each tile's click passes its own fixed wallet, not the current selection, so tapping the
        // tile that is already selected reports that wallet again.
        WalletTile(
            wallet = WalletType.CASH,
            balance = cashBalance,
            income = cashIncome,
            expense = cashExpense,
            formattedBalance = formattedCashBalance,
            selected = selectedWallet == WalletType.CASH,
            language = language,
            onClick = { onWalletSelected(WalletType.CASH) },
            modifier = Modifier.weight(1f)
        )
        WalletTile(
            wallet = WalletType.KPAY,
            balance = kpayBalance,
            income = kpayIncome,
            expense = kpayExpense,
            formattedBalance = formattedKpayBalance,
            selected = selectedWallet == WalletType.KPAY,
            language = language,
            onClick = { onWalletSelected(WalletType.KPAY) },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * One wallet tile showing the name, the formatted balance and plain income and expense totals.
 * When selected it gets a thicker outline in the primary colour.
 */
@Composable
private fun WalletTile(
    wallet: WalletType,
    balance: Double,
    income: Double,
    expense: Double,
    formattedBalance: String,
    selected: Boolean,
    language: AppLanguage,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // clickable sits on the card's outer modifier after the caller's weight, so the whole tile,
    // padding included, is the tap target.
    Card(
        modifier = modifier
            .clickable(onClick = onClick)
            .testTag("wallet_card_${wallet.id}"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) CobaltPrimary else MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The wallet name is followed by a localized word for wallet, and the label turns
            // primary-coloured when the tile is selected.
            Text(
                text = if (language == AppLanguage.MYANMAR) "${wallet.nameMm} ပိုက်ဆံအိတ်" else "${wallet.nameEn} Wallet",
                color = if (selected) CobaltPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A balance below zero is drawn in the expense colour, and maxLines keeps a long
            // figure on one line.
            Text(
                text = formattedBalance,
                color = if (balance < 0) ExpenseRose else MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1
            )
            // The tile receives income and expense only as Doubles, so formatPlainAmount drops the
            // fraction, for example 1200.6 shows as "+1,201".
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("+${formatPlainAmount(income)}", color = IncomeEmerald, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text("-${formatPlainAmount(expense)}", color = ExpenseRose, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Budget usage: spent against the monthly limit with a bar from budgetSpentPercentage (0-100 and
 * beyond when overspent). Tapping the card asks to set or change the budget.
 */
@Composable
fun MonthlyBudgetCard(
    monthlyBudget: Double,
    budgetSpentPercentage: Float,
    totalExpense: Double,
    language: AppLanguage,
    formattedBudget: String,
    formattedExpense: String,
    onBudgetClick: () -> Unit
) {
    val isMm = language == AppLanguage.MYANMAR
    // Thresholds are tested from the highest down: 79.9 gives the income colour, 80 up to 99.9
    // gives the warning colour, and 100 or more gives the expense colour. The same colour tints
    // both the bar and the percentage text.
    val barColor = when {
        budgetSpentPercentage >= 100f -> ExpenseRose
        budgetSpentPercentage >= 80f -> WarningAmber
        else -> IncomeEmerald
    }
    // The whole card is the tap target for setting or editing the budget, whether or not a budget
    // exists yet.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onBudgetClick)
            .testTag("monthly_budget_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (isMm) "လစဉ် ဘတ်ဂျက်" else "Monthly Budget",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // The hint switches on monthlyBudget > 0, so a budget of zero or below counts as
                // not set.
                Text(
                    text = if (monthlyBudget > 0) {
                        if (isMm) "ပြင်ရန်" else "Edit Budget"
                    } else {
                        if (isMm) "သတ်မှတ်ရန်" else "Set Budget"
                    },
                    color = CobaltPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The usage line, bar and percentage appear only for a positive budget. Otherwise only
            // the spent amount is shown and budgetSpentPercentage is not read.
            if (monthlyBudget > 0) {
                // Shows the caller's strings as spent over limit, such as "45,000 / 100,000".
                Text(
                    text = "$formattedExpense / $formattedBudget",
                    modifier = Modifier.testTag("text_budget_usage"),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Dividing by 100 and clamping keeps the bar in range: 45 gives 0.45, 150 fills
                // the bar at 1, and a negative value leaves it empty.
                LinearProgressIndicator(
                    progress = { (budgetSpentPercentage / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .testTag("budget_progress"),
                    color = barColor,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
                // toInt truncates and the value is not clamped, so 99.9 reads "99% used" in the
                // warning colour and 150.0 reads "150% used".
                Text(
                    text = if (isMm) "${budgetSpentPercentage.toInt()}% သုံးပြီး" else "${budgetSpentPercentage.toInt()}% used",
                    color = barColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            } else {
                // Without a budget the amount spent is still shown, but in the muted colour with
                // no bar.
                Text(
                    text = if (isMm) "ဘတ်ဂျက် မသတ်မှတ်ရသေးပါ (သုံးပြီး $formattedExpense)" else "No budget set (spent $formattedExpense)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
            }
        }
    }
}
