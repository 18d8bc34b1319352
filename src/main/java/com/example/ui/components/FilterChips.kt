/*
 * Builds the period and wallet filter rows on top of one generic chip row. Each public composable
 * hands ChipRow every entry of its enum, the current selection, a label picker that depends on the
 * language, and a test-tag builder. ChipRow then draws one FilterChip per option. The selection is
 * owned by the caller: a tap only reports the tapped option, and the highlight moves only after
 * the caller recomposes with the new value.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AppLanguage
import com.example.data.model.TimePeriodFilter
import com.example.data.model.WalletType
import com.example.ui.theme.CobaltPrimary

/**
 * One chip per TimePeriodFilter, labelled in the current language. Only reports the tapped period;
 * the shown selection follows selectedPeriod.
 */
@Composable
fun PeriodFilterChips(
    selectedPeriod: TimePeriodFilter,
    language: AppLanguage,
    onPeriodSelected: (TimePeriodFilter) -> Unit
) {
    // Chips follow the declaration order of TimePeriodFilter. The tag is built from the lowercased
    // constant name, so renaming a constant also changes the test tag that tests look up.
    ChipRow(
        options = TimePeriodFilter.entries,
        selected = selectedPeriod,
        onSelected = onPeriodSelected,
        label = { if (language == AppLanguage.MYANMAR) it.labelMm else it.labelEn },
        fontSize = 12.sp,
        tag = { "period_chip_${it.name.lowercase()}" }
    )
}

/**
 * One chip per WalletType (All, Cash, KPay), labelled in the current language. Only reports the
 * tapped wallet; the shown selection follows selectedWallet.
 */
@Composable
fun WalletFilterBar(
    selectedWallet: WalletType,
    language: AppLanguage,
    onWalletSelected: (WalletType) -> Unit
) {
    // Wallet tags use the wallet's id instead of its constant name, the same id that the wallet
    // tiles on the home cards put in their wallet_card_ tags.
    ChipRow(
        options = WalletType.entries,
        selected = selectedWallet,
        onSelected = onWalletSelected,
        label = { if (language == AppLanguage.MYANMAR) it.nameMm else it.nameEn },
        fontSize = 13.sp,
        tag = { "wallet_chip_${it.id}" }
    )
}

/** A row of single-choice chips, one per option; the selected one is filled in the primary colour. */
@Composable
private fun <T> ChipRow(
    options: List<T>,
    selected: T,
    onSelected: (T) -> Unit,
    label: (T) -> String,
    fontSize: TextUnit,
    tag: (T) -> String
) {
    // The row fills the width with fixed 8dp gaps and has no scrolling, so every chip has to fit
    // across the screen.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Selection is tested with ==, so one chip is highlighted when selected is among the
        // options, and none is highlighted when it is not.
        options.forEach { option ->
            val isSelected = option == selected
            // Tapping a chip that is already selected still calls onSelected with the same option.
            // The selected chip is marked by a bold label and the primary fill with white text.
            FilterChip(
                selected = isSelected,
                onClick = { onSelected(option) },
                label = {
                    Text(
                        text = label(option),
                        fontSize = fontSize,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                    )
                },
                modifier = Modifier.testTag(tag(option)),
                shape = RoundedCornerShape(12.dp),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = CobaltPrimary,
                    selectedLabelColor = Color.White
                )
            )
        }
    }
}
