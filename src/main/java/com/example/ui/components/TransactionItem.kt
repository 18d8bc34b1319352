/*
 * Draws one transaction as a list card and owns the two dialogs opened from it. The display values
 * are derived from the entity on each composition: the type flags, a category lookup with
 * fallbacks, and from them a colour, an icon key, a name, a time string and a wallet label. The
 * card, the detail dialog and the confirmation dialog all read these same values, so their texts
 * and colours agree. Two local booleans drive the dialogs: a card tap opens the details, Delete
 * there swaps in the confirmation, and only the confirmation calls onDeleteClick. The amount
 * arrives already formatted, and only its sign, symbol and colour are chosen here.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.CategoriesData
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.ExpenseRose
import com.example.ui.theme.IncomeEmerald
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders one transaction as a card. Tapping it opens a detail dialog. onEditClick runs only from
 * that dialog, and onDeleteClick runs only after the separate confirmation dialog.
 */
@Composable
fun TransactionItem(
    transaction: TransactionEntity,
    language: AppLanguage,
    formattedAmount: String,
    onDeleteClick: (TransactionEntity) -> Unit,
    onEditClick: (TransactionEntity) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The dialog flags are kept with remember, so they belong to this item's place in composition
    // and start as false each time the item enters composition.
    var showDetailDialog by remember { mutableStateOf(false) }
    // Only the detail dialog's Delete button sets this flag to true. Nothing on the card itself
    // can open the confirmation directly.
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }

    // Only the exact strings "INCOME" and "TRANSFER" are recognised. Any other value, including
    // other letter case, is treated as an expense.
    val isIncome = transaction.type == "INCOME"
    // At most one of the two flags can be true, so each transfer, income or expense choice below
    // takes exactly one branch, and expense is the catch-all.
    val isTransfer = transaction.type == "TRANSFER"
    // The lookup reruns only when categoryId changes, and it may return null. Every use below
    // falls back when it does.
    val category = remember(transaction.categoryId) { CategoriesData.getCategory(transaction.categoryId) }
    // Icon, badge, amount and detail rows all share this colour, so every transfer looks alike
    // whatever its category.
    val transferColor = Color(0xFF2563EB)
    // Transfers always use transferColor, even when a category is found. The income or expense
    // colour is used only when the lookup returns null.
    val catColor = remember(category, isIncome, isTransfer) {
        // The result is remembered on the category object and both flags, so a change of type or
        // category recomputes it, and plain recompositions reuse it.
        when {
            isTransfer -> transferColor
            // colorHex goes straight into Color, which reads it as packed ARGB bits, so the stored
            // value has to include its alpha byte to be visible.
            category != null -> Color(category.colorHex)
            // This branch is reached only for a non-transfer whose lookup returned null, for
            // example an INCOME row whose categoryId has no entry.
            isIncome -> IncomeEmerald
            else -> ExpenseRose
        }
    }
    // A transfer always shows the swap icon. An unknown category falls back to the "more_horiz"
    // key.
    val catIconKey = if (isTransfer) "swap_horiz" else (category?.iconKey ?: "more_horiz")
    // The resulting name labels the icons in the card and in the dialog title, fills the card's
    // second line and the Category row, and becomes the first line when the note is blank.
    val catName = when {
        // A transfer gets a fixed localized name and ignores both the category and the names
        // stored on the entity.
        isTransfer -> {
            if (language == AppLanguage.MYANMAR) "ငွေလွှဲ / လဲလှယ်ခြင်း" else "Transfer / Exchange"
        }
        // When the category is not found, the name stored on the transaction itself is shown
        // instead.
        language == AppLanguage.MYANMAR -> category?.nameMm ?: transaction.categoryNameMm
        else -> category?.nameEn ?: transaction.categoryNameEn
    }

    // Date formatters
    val timeFormatter = remember { SimpleDateFormat("hh:mm a", Locale.US) }
    // The timestamp is in epoch milliseconds and is formatted in the default time zone. The
    // pattern is 12-hour with zero padding, so 14:05 shows as "02:05 PM". Locale.US keeps the
    // AM/PM marker in English in both app languages.
    val timeString = remember(transaction.timestamp) { timeFormatter.format(Date(transaction.timestamp)) }

    // Payment label
    val walletBadgeText = if (isTransfer) {
        // The match is case-insensitive, so "kpay" and "KPAY" both show "KPay". Every other
        // method, including unknown ones, is labelled "Cash".
        val fromW = if (transaction.paymentMethod.equals("kpay", true)) "KPay" else "Cash"
        // A null destination wallet is labelled "Cash". For example, a source of "KPAY" and a null
        // destination give "KPay ➔ Cash".
        val toW = if (transaction.transferToWallet?.equals("kpay", true) == true) "KPay" else "Cash"
        "$fromW ➔ $toW"
    } else {
        // A non-transfer shows only its own wallet, using the same case-insensitive kpay test with
        // Cash as the fallback.
        if (transaction.paymentMethod.equals("kpay", true)) "KPay" else "Cash"
    }

    // The caller's modifier comes first, so any padding it carries lies outside the clickable
    // area. The id in the tag keeps each row's tag distinct in a list.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable { showDetailDialog = true }
            .testTag("tx_item_${transaction.id}"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        // SpaceBetween together with the weighted left row keeps the amount column pinned to the
        // right edge at its natural width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left side: Category Icon & Detail
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Category Icon Box
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(catColor.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The vector comes from getCategoryIcon using catIconKey and is tinted with
                    // catColor, drawn over a 15% tint of the same colour in the rounded box.
                    // catName is its content description for screen readers.
                    Icon(
                        imageVector = getCategoryIcon(catIconKey),
                        contentDescription = catName,
                        modifier = Modifier.size(24.dp),
                        tint = catColor
                    )
                }

                // The weight lets this column shrink so the note and category ellipsize instead of
                // pushing the amount off the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank or whitespace-only note falls back to the category name. In that
                    // case the category appears on both lines.
                    Text(
                        text = transaction.note.ifBlank { catName },
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    // A 2dp gap separates the title line from the category line. The same gap
                    // separates the amount from the time on the right.
                    Spacer(modifier = Modifier.height(2.dp))

                    // This row holds the category name, a separator dot and the wallet badge, in
                    // that order from left to right.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Only the category name is weighted, so it truncates first. The wallet
                        // badge has softWrap off and keeps its full text.
                        Text(
                            text = catName,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // A plain dot separates the category name from the wallet badge. It has no
                        // weight, so it is never truncated.
                        Text(
                            text = "•",
                            color = MaterialTheme.colorScheme.outline,
                            fontSize = 10.sp
                        )
                        // Badge for KPay/Cash
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = if (isTransfer) transferColor.copy(alpha = 0.12f)
                                    else if (transaction.paymentMethod.equals("kpay", true)) Color(0xFF0284C7).copy(alpha = 0.12f) 
                                    else Color(0xFF10B981).copy(alpha = 0.12f)
                        ) {
                            // This repeats the KPay test used for walletBadgeText, so a transfer
                            // badge is coloured as a transfer, not by its source wallet. Both
                            // checks must change together.
                            Text(
                                text = walletBadgeText,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = if (isTransfer) transferColor
                                        else if (transaction.paymentMethod.equals("kpay", true)) Color(0xFF0284C7) 
                                        else IncomeEmerald,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            // Right side: Amount & time
            Column(
                modifier = Modifier.padding(start = 8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.End
            ) {
                // formattedAmount is expected without a sign. For example, an expense of "5,000"
                // shows as "-5,000", income as "+5,000", and a transfer as "⇄ 5,000". A minus
                // already inside formattedAmount would appear after the added sign.
                Text(
                    text = if (isTransfer) "⇄ $formattedAmount" else (if (isIncome) "+" else "-") + formattedAmount,
                    color = if (isTransfer) transferColor else if (isIncome) IncomeEmerald else ExpenseRose,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // This spacer matches the left column's 2dp gap, so the time lines up with the
                // category line.
                Spacer(modifier = Modifier.height(2.dp))
                // The card shows only the clock time from timeString. The full date and weekday
                // appear only in the detail dialog.
                Text(
                    text = timeString,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

    // Popup showing transaction items details
    if (showDetailDialog) {
        // This shows the day, the full month name, the year, the 12-hour time and the weekday in
        // parentheses. Locale.US keeps the month and weekday names in English even when the app
        // language is Myanmar.
        val fullDateFormat = SimpleDateFormat("dd MMMM yyyy, hh:mm a (EEEE)", Locale.US)
        // Dismissing the dialog only closes it. All three actions sit in confirmButton with equal
        // weight, so they split the width evenly. Edit clears the flag before calling onEditClick.
        // Delete never calls onDeleteClick itself; it swaps this dialog for the confirmation
        // dialog, so both are never open at once.
        AlertDialog(
            onDismissRequest = { showDetailDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Edit Button
                    Button(
                        onClick = {
                            showDetailDialog = false
                            onEditClick(transaction)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("btn_edit_tx_${transaction.id}"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CobaltPrimary),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        // The icon content descriptions stay in English in both languages, while
                        // the visible label follows the app language.
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit",
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // Each label is one line at 11sp, and the 8dp horizontal padding leaves
                        // room for three weighted buttons across the dialog width.
                        Text(
                            text = if (language == AppLanguage.MYANMAR) "ပြင်" else "Edit",
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }

                    // Delete Button
                    Button(
                        onClick = {
                            showDetailDialog = false
                            showDeleteConfirmDialog = true
                        },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("btn_delete_tx_${transaction.id}"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ExpenseRose),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        // The Delete button uses ExpenseRose, the same container colour as the
                        // final confirm button, so both steps of deletion look alike.
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = "Delete",
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = if (language == AppLanguage.MYANMAR) "ဖျက်" else "Delete",
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }

                    // Close Button
                    OutlinedButton(
                        onClick = { showDetailDialog = false },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("btn_close_tx_${transaction.id}"),
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        // The Close button is outlined rather than filled, which sets it apart
                        // from the two action buttons beside it.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // Close only clears the detail flag, which has the same effect as tapping
                        // outside the dialog.
                        Text(
                            text = if (language == AppLanguage.MYANMAR) "ပိတ်" else "Close",
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }
                }
            },
            dismissButton = {},
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The title repeats the card's icon inside a circle at a 20% tint instead of
                    // the card's 15%, so the dialog carries the colour of the row that opened it.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .background(catColor.copy(alpha = 0.2f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = getCategoryIcon(catIconKey),
                            contentDescription = catName,
                            modifier = Modifier.size(20.dp),
                            tint = catColor
                        )
                    }
                    // The heading text is fixed for each language and does not include the
                    // transaction's note or category.
                    Text(
                        text = if (language == AppLanguage.MYANMAR) "စာရင်း အသေးစိတ်" else "Transaction Details",
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // This uses the same transfer, income and expense order as the amount text on
                    // the card.
                    DetailRow(
                        label = if (language == AppLanguage.MYANMAR) "အမျိုးအစား" else "Type",
                        value = if (isTransfer) {
                            // The transfer text ends with ⇄, the same symbol that marks a transfer
                            // amount on the card.
                            if (language == AppLanguage.MYANMAR) "ပိုက်ဆံအိတ် ငွေလွှဲ / လဲလှယ်ခြင်း (⇄)" else "Wallet Exchange / Transfer (⇄)"
                        } else if (isIncome) {
                            // The (+) and (-) markers in these labels match the signs added to the
                            // amount on the card.
                            if (language == AppLanguage.MYANMAR) "ဝင်ငွေ (+)" else "Income (+)"
                        } else {
                            // Any type other than INCOME or TRANSFER ends up here, so an
                            // unrecognised type is described as an expense, just as the card shows
                            // it with a minus.
                            if (language == AppLanguage.MYANMAR) "ထွက်ငွေ (-)" else "Expense (-)"
                        },
                        valueColor = if (isTransfer) transferColor else if (isIncome) IncomeEmerald else ExpenseRose
                    )
                    // The amount here has no sign; its colour carries the direction set by the
                    // Type row.
                    DetailRow(
                        label = if (language == AppLanguage.MYANMAR) "ပမာဏ" else "Amount",
                        value = formattedAmount,
                        valueColor = if (isTransfer) transferColor else if (isIncome) IncomeEmerald else ExpenseRose,
                        isBold = true
                    )
                    // The fee row appears only for transfers with a positive fee. The raw Double
                    // is printed, so a fee of 500.0 shows as "500.0" followed by the currency.
                    if (isTransfer && transaction.transferFee > 0.0) {
                        // The fee is tinted as an expense and paired with the entity's currency
                        // field. It does not go through the caller's amount formatting.
                        DetailRow(
                            label = if (language == AppLanguage.MYANMAR) "ဝန်ဆောင်ခ (Fee)" else "Transfer Fee",
                            value = "${transaction.transferFee} ${transaction.currency}",
                            valueColor = ExpenseRose
                        )
                    }
                    // For a transfer this shows the fixed transfer name, whatever categoryId the
                    // row holds.
                    DetailRow(
                        label = if (language == AppLanguage.MYANMAR) "အမျိုးအမည်" else "Category",
                        value = catName
                    )
                    // The note row is left out when the note is blank, matching the card's
                    // fallback to the category name.
                    if (transaction.note.isNotBlank()) {
                        // The full note is shown here, while the card cuts it to one line with an
                        // ellipsis.
                        DetailRow(
                            label = if (language == AppLanguage.MYANMAR) "မှတ်ချက်" else "Note",
                            value = transaction.note
                        )
                    }
                    // This shows the same text as the card's badge, including the "from ➔ to" form
                    // for transfers.
                    DetailRow(
                        label = if (language == AppLanguage.MYANMAR) "ပိုက်ဆံအိတ် / လမ်းကြောင်း" else "Wallet / Route",
                        value = walletBadgeText
                    )
                    // This formats the same epoch milliseconds as the card's time string. For
                    // 14:05 on a Monday, the text ends with "02:05 PM (Monday)".
                    DetailRow(
                        label = if (language == AppLanguage.MYANMAR) "အချိန်" else "Date & Time",
                        value = fullDateFormat.format(Date(transaction.timestamp))
                    )
                }
            }
        )
    }

    // Delete Confirmation Dialog
    if (showDeleteConfirmDialog) {
        // Deletion happens only here. The flag is cleared before onDeleteClick runs, so the dialog
        // is gone even if the callback removes this item. Unlike the other buttons, this test tag
        // carries no transaction id.
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteConfirmDialog = false
                        onDeleteClick(transaction)
                    },
                    modifier = Modifier.testTag("btn_confirm_delete"),
                    colors = ButtonDefaults.buttonColors(containerColor = ExpenseRose)
                ) {
                    // Only the confirm button has a test tag. Cancel and the dismiss request both
                    // clear the flag without calling onDeleteClick.
                    Text(if (language == AppLanguage.MYANMAR) "ဖျက်မည်" else "Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmDialog = false }) {
                    // Cancel only closes the confirmation dialog, so the transaction is kept.
                    Text(if (language == AppLanguage.MYANMAR) "မဖျက်ပါ" else "Cancel")
                }
            },
            title = {
                Text(if (language == AppLanguage.MYANMAR) "စာရင်း ဖျက်မည်လား?" else "Delete Transaction?")
            },
            text = {
                Text(if (language == AppLanguage.MYANMAR) "ဤစာရင်းမှတ်တမ်းကို အပြီးတိုင် ဖျက်လိုပါသလား?" else "Are you sure you want to permanently delete this transaction record?")
            }
        )
    }
}

/**
 * Shows a label on the left and a value on the right of a full-width row. The default valueColor
 * is read from the theme at each call, so it follows light and dark schemes.
 */
@Composable
private fun DetailRow(
    label: String,
    value: String,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
    isBold: Boolean = false
) {
    // The label and the value sit at opposite edges, and neither has a weight or a line limit.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Labels always use the muted onSurfaceVariant colour, whatever valueColor is passed.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        // Only the Amount row passes isBold, so every other value is drawn at Medium weight.
        Text(
            text = value,
            color = valueColor,
            fontSize = 14.sp,
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Medium
        )
    }
}
