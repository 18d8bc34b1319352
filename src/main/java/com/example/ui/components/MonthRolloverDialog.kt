/*
 * Builds a month-rollover dialog in Compose. It derives the twelve months that follow the active
 * month key and offers them in a dropdown. It shows the carried-over balance coloured by its sign
 * and offers an Excel export checkbox. The export choice, the chosen month and the menu's open
 * flag live in remembered state, and changing activeMonthKey rebuilds the month list and resets
 * the selection. Confirming passes the selected key, the raw netRemainingBalance and the checkbox
 * value to onConfirmRollover, then calls onDismiss.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.AppLanguage
import com.example.data.model.MonthItem
import com.example.data.model.formatMonthEn
import com.example.data.model.formatMonthMm
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.ExpenseRose
import com.example.ui.theme.IncomeEmerald
import com.example.ui.theme.Slate100
import com.example.ui.theme.Slate700
import java.util.Calendar
import java.util.Locale

/**
 * Renders the dialog while it stays in composition and never hides itself, because both buttons
 * only call back through onDismiss or onConfirmRollover. netRemainingBalance drives the colour and
 * is the number handed to onConfirmRollover, while formattedNetBalance is only displayed, and
 * nothing here checks that the two agree. previousMonthLabel appears only inside the explanatory
 * sentence.
 */
@Composable
fun MonthRolloverDialog(
    language: AppLanguage,
    currency: String,
    activeMonthKey: String,
    previousMonthLabel: String,
    netRemainingBalance: Double,
    formattedNetBalance: String,
    onDismiss: () -> Unit,
    onConfirmRollover: (
        newMonthKey: String,
        openingBalance: Double,
        doExcelExport: Boolean
    ) -> Unit
) {
    // Export starts checked. The state is remembered without keys, so it survives recomposition,
    // including a change of activeMonthKey.
    var doExcelExport by remember { mutableStateOf(true) }

    // Keyed on activeMonthKey, so the twelve-month list is computed once per active month rather
    // than on every recomposition.
    val selectableMonths = remember(activeMonthKey) {
        // Splits the expected "year-month" key. A missing or non-numeric part falls back to
        // today's year or month, and Calendar.MONTH is zero-based, hence the +1. For example
        // "2025-07" gives year 2025 and month 7, while "abc" falls back on both parts.
        val parts = activeMonthKey.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: Calendar.getInstance().get(Calendar.YEAR)
        // The month is not range-checked here. A value of 0 makes the list start at January of the
        // same year, and any value of 12 or more wraps to January of the next year at the next
        // step.
        val month = parts.getOrNull(1)?.toIntOrNull() ?: (Calendar.getInstance().get(Calendar.MONTH) + 1)

        val list = mutableListOf<MonthItem>()
        var currentYear = year
        // The list starts at the month after the active one, so "2025-12" starts at 2026-01.
        var currentMonth = month + 1
        if (currentMonth > 12) {
            currentMonth = 1
            currentYear++
        }
        
        // Always produces exactly twelve entries. For "2025-11" they run from 2025-12 through
        // 2026-11.
        for (i in 0 until 12) {
            // Keys use a zero-padded four-digit year and two-digit month in ASCII digits (Locale.US,
            // whatever the device locale), so they compare as plain strings and match the
            // "year-month" form parsed above.
            val key = String.format(Locale.US, "%04d-%02d", currentYear, currentMonth)
            // Both labels are stored on each item, so switching language only picks the other
            // field and does not rebuild the list.
            list.add(
                MonthItem(
                    key = key,
                    labelMm = formatMonthMm(currentYear, currentMonth),
                    labelEn = formatMonthEn(currentYear, currentMonth),
                    year = currentYear,
                    month = currentMonth
                )
            )
            // Advances one month with the same wrap as above, so December is followed by January
            // of the next year.
            currentMonth++
            if (currentMonth > 12) {
                currentMonth = 1
                currentYear++
            }
        }
        list
    }

    // Keyed on selectableMonths, so a new active month resets the choice to the first entry, the
    // month right after the active one.
    var selectedMonth by remember(selectableMonths) {
        mutableStateOf(
            selectableMonths.firstOrNull()
                ?: MonthItem("2026-09", "စက်တင်ဘာ ၂၀၂၆", "September 2026", 2026, 9)
        )
    }
    // Opened by tapping the selector surface, and closed either by picking an item or by the
    // menu's own dismiss request.
    var isDropdownExpanded by remember { mutableStateOf(false) }

    // The dialog properties allow back press but block outside taps. Even so, any dismiss request
    // lands in the empty handler, so the only exits are the two buttons.
    AlertDialog(
        onDismissRequest = {
            // Dismiss requests are ignored; the dialog closes only through its buttons
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The icon is decorative, hence the null content description.
                Icon(
                    imageVector = Icons.Default.CalendarMonth,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = CobaltPrimary
                )
                Text(
                    text = if (language == AppLanguage.MYANMAR) "လသစ် စာရင်းဖွင့်ခြင်း" else "Start New Month",
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Interpolates previousMonthLabel as given, with no formatting applied here.
                Text(
                    text = if (language == AppLanguage.MYANMAR) {
                        "လက်ရှိလ ($previousMonthLabel) စာရင်းလက်ကျန်ငွေကို လသစ်၏ အဖွင့်လက်ကျန်ငွေ အဖြစ် သယ်ဆောင်ပေးပါမည်။"
                    } else {
                        "Current month ($previousMonthLabel) closing balance will be carried over as the opening balance for the new month."
                    },
                    color = Slate700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )

                // Left Aligned Dropdown Selector
                Column {
                    Text(
                        text = if (language == AppLanguage.MYANMAR) "စတင်မည့် လအမည် ရွေးချယ်ပါ" else "Select Target Month",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    
                    // The Box anchors the DropdownMenu to the selector surface, so the menu opens
                    // at the selector's position.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // clip comes before clickable so the touch ripple stays inside the rounded
                        // corners. The test tag lets UI tests open the menu.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { isDropdownExpanded = true }
                                .testTag("btn_select_new_month_target"),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, CobaltPrimary.copy(alpha = 0.5f)),
                            color = Slate100
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Shows the label of the current selection in the active language,
                                // and it updates as soon as selectedMonth changes.
                                Text(
                                    text = if (language == AppLanguage.MYANMAR) selectedMonth.labelMm else selectedMonth.labelEn,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = CobaltPrimary
                                )
                                Icon(
                                    imageVector = Icons.Default.ArrowDropDown,
                                    contentDescription = "Select Month",
                                    tint = CobaltPrimary
                                )
                            }
                        }

                        // Width is 85% of the anchor box and height is capped at 280dp, so the
                        // twelve items do not fill the screen.
                        DropdownMenu(
                            expanded = isDropdownExpanded,
                            onDismissRequest = { isDropdownExpanded = false },
                            modifier = Modifier
                                .fillMaxWidth(0.85f)
                                .heightIn(max = 280.dp)
                        ) {
                            // The selected entry is matched by key rather than by object identity,
                            // so highlighting still works if an equal MonthItem instance is held.
                            selectableMonths.forEach { monthItem ->
                                val isSelected = monthItem.key == selectedMonth.key
                                // Picking an item both records it and closes the menu in the same
                                // click.
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = if (language == AppLanguage.MYANMAR) monthItem.labelMm else monthItem.labelEn,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                            color = if (isSelected) CobaltPrimary else MaterialTheme.colorScheme.onSurface
                                        )
                                    },
                                    onClick = {
                                        selectedMonth = monthItem
                                        isDropdownExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }

                // Opening Balance Metrics Card
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Slate100
                ) {
                    // Shows the balance that will be passed on confirm. The number itself comes in
                    // preformatted.
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = if (language == AppLanguage.MYANMAR) "လသစ် အဖွင့်လက်ကျန်ငွေ (Opening Balance)" else "Carried Over Opening Balance",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Slate700
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // A zero balance counts as non-negative and gets the income colour.
                            // For example 0.0 is emerald and -5.0 is rose.
                            Icon(
                                imageVector = Icons.Default.TrendingUp,
                                contentDescription = null,
                                tint = if (netRemainingBalance >= 0.0) IncomeEmerald else ExpenseRose,
                                modifier = Modifier.size(18.dp)
                            )
                            // Uses the same sign test as the icon, so the text and the icon always
                            // share a colour.
                            Text(
                                text = formattedNetBalance,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (netRemainingBalance >= 0.0) IncomeEmerald else ExpenseRose
                            )
                        }
                    }
                }

                // Export Excel Checkbox Option
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Toggling writes straight into doExcelExport, which the confirm button reads
                    // when it is pressed.
                    Checkbox(
                        checked = doExcelExport,
                        onCheckedChange = { doExcelExport = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = CobaltPrimary
                        ),
                        modifier = Modifier.testTag("cb_export_file")
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = if (language == AppLanguage.MYANMAR) {
                            "လဟောင်းစာရင်းကို Excel ဖိုင် ထုတ်ယူမည်"
                        } else {
                            "Export old month statement to Excel"
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onConfirmRollover(
                        selectedMonth.key,
                        netRemainingBalance,
                        doExcelExport
                    )
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = CobaltPrimary
                ),
                modifier = Modifier.testTag("btn_confirm_rollover")
            ) {
                // The confirm handler calls onConfirmRollover first and onDismiss second, so the
                // rollover is requested before the caller is told to close the dialog.
                Text(if (language == AppLanguage.MYANMAR) "လသစ်စတင်မည်" else "Start New Month")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("btn_cancel_rollover")
            ) {
                // Cancel only calls onDismiss, so no rollover or export is requested.
                Text(if (language == AppLanguage.MYANMAR) "မလုပ်တော့ပါ" else "Cancel")
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    )
}
