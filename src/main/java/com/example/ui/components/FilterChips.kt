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
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TimePeriodFilter.entries.forEach { period ->
            val selected = period == selectedPeriod
            FilterChip(
                selected = selected,
                onClick = { onPeriodSelected(period) },
                label = {
                    Text(
                        text = if (language == AppLanguage.MYANMAR) period.labelMm else period.labelEn,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                    )
                },
                modifier = Modifier.testTag("period_chip_${period.name.lowercase()}"),
                shape = RoundedCornerShape(12.dp),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = CobaltPrimary,
                    selectedLabelColor = Color.White
                )
            )
        }
    }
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
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        WalletType.entries.forEach { wallet ->
            val selected = wallet == selectedWallet
            FilterChip(
                selected = selected,
                onClick = { onWalletSelected(wallet) },
                label = {
                    Text(
                        text = if (language == AppLanguage.MYANMAR) wallet.nameMm else wallet.nameEn,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                    )
                },
                modifier = Modifier.testTag("wallet_chip_${wallet.id}"),
                shape = RoundedCornerShape(12.dp),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = CobaltPrimary,
                    selectedLabelColor = Color.White
                )
            )
        }
    }
}
