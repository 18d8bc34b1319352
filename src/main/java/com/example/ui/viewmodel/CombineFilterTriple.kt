/*
 * Groups wallet, period and optional month key into the triple that buildFilterParams reads as its
 * first argument.
 */
package com.example.ui.viewmodel

import com.example.data.model.TimePeriodFilter
import com.example.data.model.WalletType

internal suspend fun combineFilterTriple(
    wallet: WalletType,
    period: TimePeriodFilter,
    monthKey: String?,
): Triple<WalletType, TimePeriodFilter, String?> =
    Triple(wallet, period, monthKey)
