/*
 * Renders the transaction history as one scrolling list: a title row with a CSV export button,
 * then wallet, search, month, period, type and category filters, then the transactions grouped
 * under date headers, or an empty-state card with a reset button when there are none.
 * HistoryScreen holds no filter state of its own. Every selected value is read from
 * TrackerUiState, and every change goes out through a callback parameter, so a chip, tab or search
 * text only changes when the caller feeds updated state back in. The transactions shown are
 * uiState.transactions exactly as given. This composable never filters them; it only groups them
 * by formatted date. Amounts become text through the supplied formatAmountFn, and the language
 * switches each label, name and date pattern between Myanmar and English.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.CategoriesData
import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.data.model.WalletType
import com.example.ui.components.PeriodFilterChips
import com.example.ui.components.WalletFilterBar
import com.example.ui.components.getCategoryIcon
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.ExpenseRose
import com.example.ui.theme.IncomeEmerald
import com.example.ui.viewmodel.TrackerUiState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * onMonthSelected, onEditTransaction, onExportCsv and onResetFilters default to empty lambdas. A
 * caller that omits them gets chips and buttons that render but do nothing. The other callbacks
 * and formatAmountFn have no default and must always be supplied.
 */
@Composable
fun HistoryScreen(
    uiState: TrackerUiState,
    onSearchChange: (String) -> Unit,
    onTypeFilterChange: (TransactionType?) -> Unit,
    onWalletFilterChange: (WalletType?) -> Unit,
    onCategoryFilterChange: (String?) -> Unit,
    onPeriodSelected: (TimePeriodFilter) -> Unit,
    onMonthSelected: (String?) -> Unit = {},
    onDeleteTransaction: (TransactionEntity) -> Unit,
    onEditTransaction: (TransactionEntity) -> Unit = {},
    formatAmountFn: (Double) -> String,
    onExportCsv: () -> Unit = {},
    onResetFilters: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The language is read once per composition and drives every bilingual label, the date
    // pattern, and the wallet and category names below. Any value other than MYANMAR gets English
    // text.
    val lang = uiState.language

    // Group transactions by their formatted date
    val groupedTransactions = remember(uiState.transactions, lang) {
        // This is recomputed only when the transaction list or the language changes. Both patterns
        // use Locale.US, so month abbreviations stay English in either language; only the order
        // differs, month first for Myanmar and day first otherwise. The formatter uses the
        // device's default time zone, so two timestamps share a group when they fall on the same
        // local calendar day.
        val sdf = SimpleDateFormat(if (lang == AppLanguage.MYANMAR) "MMM dd, yyyy" else "dd MMM yyyy", Locale.US)
        // Date reads timestamp as epoch milliseconds. groupBy orders groups by each date's first
        // appearance and keeps the original order inside a group, so days appear in whatever order
        // uiState.transactions has. For example, entries dated A, B, A give group A with two
        // entries, followed by group B with one.
        uiState.transactions.groupBy { sdf.format(Date(it.timestamp)) }
    }

    // Every header, filter row, date header and card is a separate lazy item, so the 14dp spacing
    // falls between all of them, including between cards of the same day.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Export Header Action
        item {
            // This gives the first item 8dp of top margin, since spacedBy only adds gaps between
            // items and never above the first one.
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (lang == AppLanguage.MYANMAR) "စာရင်း မှတ်တမ်းများ" else "Transaction Records",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // The button shows only an icon, and the whole export action is left to
                // onExportCsv.
                OutlinedButton(
                    onClick = onExportCsv,
                    modifier = Modifier.testTag("btn_history_export_csv"),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Icon(
                        Icons.Default.Download,
                        contentDescription = if (lang == AppLanguage.MYANMAR) "ဖိုင်ဒေါင်းမည်" else "Export CSV",
                        modifier = Modifier.size(20.dp),
                        tint = CobaltPrimary
                    )
                }
            }
        }

        // 1. Wallet Selector
        item {
            // The selected wallet and its changes pass straight through to WalletFilterBar. This
            // screen reads the wallet filter nowhere else.
            WalletFilterBar(
                selectedWallet = uiState.selectedWallet,
                language = lang,
                onWalletSelected = onWalletFilterChange
            )
        }

        // 2. Search bar
        item {
            // This is a controlled field: the text shown is always uiState.searchQuery, so typing
            // shows nothing until the caller updates that value from onSearchChange. Focused and
            // unfocused containers both use the surface color, so the background does not change
            // on focus.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = onSearchChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("search_bar"),
                placeholder = {
                    Text(
                        if (lang == AppLanguage.MYANMAR) "မှတ်ချက်၊ အမျိုးအစား ရှာဖွေရန်..." else "Search by note, category...",
                        fontSize = 13.sp
                    )
                },
                leadingIcon = {
                    Icon(Icons.Default.Search, contentDescription = null)
                },
                trailingIcon = {
                    if (uiState.searchQuery.isNotEmpty()) {
                        // The clear button appears only while the query is non-empty. It clears by
                        // sending an empty string through the same onSearchChange callback, not
                        // through a separate reset.
                        IconButton(onClick = { onSearchChange("") }) {
                            Icon(Icons.Default.Clear, contentDescription = "Clear Search")
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface
                )
            )
        }

        // 3. Month Year selection picker (shows available months)
        if (uiState.availableMonths.isNotEmpty()) {
            // The whole month row, including the All Months chip, is left out when availableMonths
            // is empty.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = if (lang == AppLanguage.MYANMAR) "လအလိုက် ကြည့်ရှုရန်:" else "View by Month:",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The horizontal lazy row lets any number of month chips scroll sideways
                    // instead of wrapping.
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        item {
                            // The All Months chip is selected exactly when selectedMonthKey is
                            // null, and tapping it sends null to clear the month. Only this chip
                            // sets the custom selected colors and the bold label; the per-month
                            // chips use the default chip colors.
                            FilterChip(
                                selected = uiState.selectedMonthKey == null,
                                onClick = { onMonthSelected(null) },
                                label = {
                                    Text(
                                        if (lang == AppLanguage.MYANMAR) "လအားလုံး" else "All Months",
                                        fontSize = 12.sp,
                                        fontWeight = if (uiState.selectedMonthKey == null) FontWeight.Bold else FontWeight.Normal
                                    )
                                },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = CobaltPrimary,
                                    selectedLabelColor = Color.White
                                )
                            )
                        }
                        // Each month shows its label in the current language and passes back its
                        // key as the selection.
                        items(uiState.availableMonths) { month ->
                            FilterChip(
                                selected = uiState.selectedMonthKey == month.key,
                                onClick = { onMonthSelected(month.key) },
                                label = { Text(if (lang == AppLanguage.MYANMAR) month.labelMm else month.labelEn, fontSize = 12.sp) }
                            )
                        }
                    }
                }
            }
        }

        // 4. Period filter chips
        item {
            // The period selection and its callback pass through unchanged to PeriodFilterChips,
            // along with the current language.
            PeriodFilterChips(
                selectedPeriod = uiState.selectedPeriod,
                language = lang,
                onPeriodSelected = onPeriodSelected
            )
        }

        // 5. Segmented Type Tabs (ALL / EXPENSE / INCOME / TRANSFER)
        item {
            // This fixed color is used for the transfer tab's label and indicator. It is a
            // different value from the color the transaction cards use for transfer rows.
            val transferColor = Color(0xFF2563EB)
            // The list order fixes the tab order, and the null pair stands for no type filter. The
            // list is rebuilt each time this item recomposes.
            val tabs = listOf(
                Pair(null, if (lang == AppLanguage.MYANMAR) "အားလုံး" else "All"),
                Pair(TransactionType.EXPENSE, if (lang == AppLanguage.MYANMAR) "ထွက်ငွေ" else "Expenses"),
                Pair(TransactionType.INCOME, if (lang == AppLanguage.MYANMAR) "ဝင်ငွေ" else "Incomes"),
                Pair(TransactionType.TRANSFER, if (lang == AppLanguage.MYANMAR) "လဲလှယ်/လွှဲ" else "Exchange")
            )
            // indexOfFirst gives -1 when selectedTypeFilter matches none of the four first values,
            // and the indicator then reads tabPositions at that index. The filter is therefore
            // expected to be null, EXPENSE, INCOME or TRANSFER.
            val selectedIndex = tabs.indexOfFirst { it.first == uiState.selectedTypeFilter }
            // The row is clipped to 12dp rounded corners, so its surfaceVariant background shows
            // as a rounded bar behind the tabs.
            TabRow(
                selectedTabIndex = selectedIndex,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .fillMaxWidth(),
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                indicator = { tabPositions ->
                    // Build custom dynamic color based on selected filter
                    val selectedColor = when (uiState.selectedTypeFilter) {
                        // The indicator color follows the active filter, and a null filter falls
                        // through to the theme primary color. That matches the All tab's label
                        // color below.
                        TransactionType.EXPENSE -> ExpenseRose
                        TransactionType.INCOME -> IncomeEmerald
                        TransactionType.TRANSFER -> transferColor
                        else -> MaterialTheme.colorScheme.primary
                    }
                    TabRowDefaults.SecondaryIndicator(
                        Modifier.tabIndicatorOffset(tabPositions[selectedIndex]),
                        height = 3.dp,
                        color = selectedColor
                    )
                }
            ) {
                // Each tab sends its own pair's type, so tapping All sends null. The label's color
                // and weight depend only on whether this tab's index is the selected index.
                tabs.forEachIndexed { index, pair ->
                    val typeFilter = pair.first
                    val label = pair.second
                    Tab(
                        selected = selectedIndex == index,
                        onClick = { onTypeFilterChange(typeFilter) },
                        text = {
                            val selColor = when (typeFilter) {
                                // This is the same type-to-color mapping the indicator uses, so
                                // the selected tab's text and its underline always share a color.
                                TransactionType.EXPENSE -> ExpenseRose
                                TransactionType.INCOME -> IncomeEmerald
                                TransactionType.TRANSFER -> transferColor
                                else -> MaterialTheme.colorScheme.primary
                            }
                            Text(
                                text = label,
                                color = if (selectedIndex == index) selColor else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                                fontWeight = if (selectedIndex == index) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    )
                }
            }
        }

        // 6. Category Filter chip display
        item {
            // Expense categories are listed before income ones. Chip selection compares the
            // category id with selectedCategoryFilter, and that same id is passed back.
            val allCats = CategoriesData.expenseCategories + CategoriesData.incomeCategories
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                item {
                    // This chip is selected when no category is filtered, and tapping it sends
                    // null to clear the category filter.
                    FilterChip(
                        selected = uiState.selectedCategoryFilter == null,
                        onClick = { onCategoryFilterChange(null) },
                        label = { Text(if (lang == AppLanguage.MYANMAR) "အမျိုးအစား အားလုံး" else "All Categories", fontSize = 11.sp) },
                        shape = RoundedCornerShape(10.dp)
                    )
                }
                // Category chips are laid out in the order of allCats. Their labels set no font
                // size, unlike the 11sp All Categories chip.
                items(allCats) { cat ->
                    FilterChip(
                        selected = uiState.selectedCategoryFilter == cat.id,
                        onClick = { onCategoryFilterChange(cat.id) },
                        label = { Text(if (lang == AppLanguage.MYANMAR) cat.nameMm else cat.nameEn) },
                        shape = RoundedCornerShape(10.dp)
                    )
                }
            }
        }

        // 7. Grouped Lists
        if (groupedTransactions.isEmpty()) {
            // This card replaces all date groups whenever uiState.transactions is empty, whether
            // filters removed everything or there is no data at all.
            item {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            Icons.Default.Receipt,
                            contentDescription = "No transactions found",
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.outline
                        )
                        Text(
                            text = if (lang == AppLanguage.MYANMAR) "ကိုက်ညီသော စာရင်းမှတ်တမ်း မရှိပါ" else "No matching transactions found",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The button's only effect is the onResetFilters callback. The caller must
                        // supply that callback for the button to change anything.
                        Button(
                            onClick = onResetFilters,
                            modifier = Modifier.testTag("btn_reset_filters"),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text(
                                text = if (lang == AppLanguage.MYANMAR) "ဖော်ပြချက်အားလုံး ပြန်ကြည့်မည်" else "Show All Records",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        } else {
            // Each date group adds one header item and then one item per transaction, all as
            // siblings in the outer LazyColumn rather than a nested list. Transaction items are
            // keyed by id, and Compose requires keys to be unique across the whole lazy list, so
            // every transaction id here must be distinct.
            groupedTransactions.forEach { (dateHeader, dayTxList) ->
                item {
                    // The 8dp top padding adds to the 14dp item spacing, so a date header sits
                    // further from the previous day's cards than those cards sit from each other.
                    Column(modifier = Modifier.padding(top = 8.dp)) {
                        // Header Label showing date and total income/expense for the group
                        val groupIncome = dayTxList.filter { it.type == TransactionType.INCOME.name }.sumOf { it.amount }
                        // Both totals compare the stored type string with the enum name, so
                        // transfers and any other type count in neither sum. For example, a day
                        // with an income of 500, an expense of 200 and a transfer of 300 shows
                        // +formatted 500 and -formatted 200 in its header.
                        val groupExpense = dayTxList.filter { it.type == TransactionType.EXPENSE.name }.sumOf { it.amount }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = dateHeader,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // Each total is shown only when positive, so a day with only
                                // transfers shows just its date. The minus sign is added in text
                                // here, so the expense sum itself stays positive.
                                if (groupIncome > 0) {
                                    Text("+${formatAmountFn(groupIncome)}", color = IncomeEmerald, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                                if (groupExpense > 0) {
                                    Text("-${formatAmountFn(groupExpense)}", color = ExpenseRose, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                }

                // Individual Items in the group
                items(dayTxList, key = { it.id }) { tx ->
                    val isExpense = tx.type == TransactionType.EXPENSE.name
                    // The type flags compare the stored string with enum names. A type that
                    // matches none of them is drawn like a transfer in the icon box, sign and
                    // amount color below.
                    val isIncome = tx.type == TransactionType.INCOME.name
                    val isTransfer = tx.type == TransactionType.TRANSFER.name

                    // Wallet display details
                    val walletDisplay = try {
                        // paymentMethod holds a WalletType id. first throws on any id that is not
                        // a WalletType's, and the catch then shows the raw stored string.
                        val w = WalletType.entries.first { it.id == tx.paymentMethod }
                        // Every non-MYANMAR language falls back to English.
                        when (lang) {
                            AppLanguage.MYANMAR -> w.nameMm
                            else -> w.nameEn
                        }
                    } catch (e: Exception) { tx.paymentMethod }

                    // The test tag carries the transaction id, as do the edit and delete buttons,
                    // so each card and its actions can be found per transaction.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("tx_card_${tx.id}"),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface
                        )
                    ) {
                        // The left block takes weight 1f, so the amount column and the two buttons
                        // keep their natural width. Long category names or notes are then cut with
                        // an ellipsis instead of pushing them out.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Left: Category icon + Details
                            Row(
                                modifier = Modifier.weight(1f),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(36.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(
                                            color = when {
                                                // The background is the type's color at 15% alpha.
                                                // The else branch covers transfers and any unmatched
                                                // type.
                                                isExpense -> ExpenseRose.copy(alpha = 0.15f)
                                                isIncome -> IncomeEmerald.copy(alpha = 0.15f)
                                                else -> Color(0xFF7E57C2).copy(alpha = 0.15f) // Purple accent for transfer
                                            }
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Expense and income entries draw their category's icon from
                                    // CategoriesData. Everything else is treated as a transfer and
                                    // matched by substring of the stored category name, in English
                                    // or Myanmar wording.
                                    val catEmoji = when {
                                        isExpense || isIncome -> null
                                        else -> when {
                                            // The checks run in order, so a name containing both
                                            // the exchange and the internal wording gets the
                                            // exchange emoji. A transfer matching neither gets the
                                            // generic arrow.
                                            tx.categoryNameEn.contains("Exchange") || tx.categoryNameMm.contains("လဲလှယ်") -> "💱"
                                            tx.categoryNameEn.contains("Internal") || tx.categoryNameMm.contains("မိမိ") -> "🏡"
                                            else -> "↔️"
                                        }
                                    }
                                    if (catEmoji != null) {
                                        Text(catEmoji, fontSize = 18.sp)
                                    } else {
                                        // This branch is reached only for expense or income. A
                                        // category id that CategoriesData does not know falls back
                                        // to the "more_horiz" icon key, and the tint is the
                                        // expense color for expenses and the income color
                                        // otherwise.
                                        Icon(
                                            getCategoryIcon(CategoriesData.getCategory(tx.categoryId)?.iconKey ?: "more_horiz"),
                                            contentDescription = null,
                                            modifier = Modifier.size(20.dp),
                                            tint = if (isExpense) ExpenseRose else IncomeEmerald
                                        )
                                    }
                                }

                                Column(modifier = Modifier.weight(1f)) {
                                    // Localize category name; an id CategoriesData does not know
                                    // shows the name stored on the transaction.
                                    val catDisplay = CategoriesData.getCategory(tx.categoryId)?.let { c ->
                                        when (lang) {
                                            AppLanguage.MYANMAR -> c.nameMm
                                            else -> c.nameEn
                                        }
                                    } ?: if (lang == AppLanguage.MYANMAR) tx.categoryNameMm else tx.categoryNameEn

                                    Text(
                                        text = catDisplay,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // The wallet name and note are joined with a bullet, so wallet
                                    // Cash and note Lunch give "Cash • Lunch". An empty note
                                    // leaves only the wallet name.
                                    val subNote = if (tx.note.isNotEmpty()) "$walletDisplay • ${tx.note}" else walletDisplay
                                    Text(
                                        text = subNote,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }

                            // Middle: Amount
                            Column(
                                horizontalAlignment = Alignment.End,
                                modifier = Modifier.padding(horizontal = 6.dp)
                            ) {
                                // Only expenses and incomes get a sign. Transfers and unmatched
                                // types show the bare formatted amount.
                                val prefix = when {
                                    isExpense -> "-"
                                    isIncome -> "+"
                                    else -> ""
                                }
                                // Non-expense, non-income rows use the same purple as their icon
                                // box, so a transfer's amount and badge match.
                                val color = when {
                                    isExpense -> ExpenseRose
                                    isIncome -> IncomeEmerald
                                    else -> Color(0xFF7E57C2) // Purple accent for transfer
                                }

                                // The signed amount goes through formatAmountFn. The currency line
                                // below formats the same tx.amount field again, not a converted
                                // value.
                                Text(
                                    text = "$prefix${formatAmountFn(tx.amount)}",
                                    color = color,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )

                                // Amount in its own currency for transactions not entered in MMK
                                if (tx.currency != "MMK") {
                                    // This line is shown for every currency string other than
                                    // exactly "MMK". It formats the stored amount to two decimals
                                    // using the default locale's separator; for example, currency
                                    // USD and amount 12.5 give "(USD 12.50)" under a dot-decimal
                                    // locale.
                                    Text(
                                        text = "(${tx.currency} ${"%.2f".format(tx.amount)})",
                                        color = MaterialTheme.colorScheme.outline,
                                        fontSize = 9.sp
                                    )
                                }
                            }

                            // Right: Quick modification and trash delete buttons
                            Row {
                                // Edit hands the whole entity to onEditTransaction, which defaults
                                // to doing nothing.
                                IconButton(
                                    onClick = { onEditTransaction(tx) },
                                    modifier = Modifier
                                        .size(32.dp)
                                        .testTag("btn_edit_tx_${tx.id}")
                                ) {
                                    Icon(
                                        Icons.Default.Edit,
                                        contentDescription = "Edit Transaction",
                                        modifier = Modifier.size(16.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // Delete calls onDeleteTransaction directly with the entity. This
                                // screen shows no confirmation step before the callback runs.
                                IconButton(
                                    onClick = { onDeleteTransaction(tx) },
                                    modifier = Modifier
                                        .size(32.dp)
                                        .testTag("btn_delete_tx_${tx.id}")
                                ) {
                                    Icon(
                                        Icons.Default.Delete,
                                        contentDescription = "Delete Transaction",
                                        modifier = Modifier.size(16.dp),
                                        tint = Color.Red.copy(alpha = 0.75f)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Bottom spacer
        item {
            // This adds 70dp of empty space after the last transaction card or the empty-state
            // card, at the very end of the list.
            Spacer(modifier = Modifier.height(70.dp))
        }
    }
}
