/*
 * Packs two filter triples into a FilterParams: the first gives wallet, period and month key, the
 * second gives type filter, category filter and search text.
 */
package com.example.ui.viewmodel

import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.data.model.WalletType

internal suspend fun buildFilterParams(
    f1: Triple<WalletType, TimePeriodFilter, String?>,
    f2: Triple<TransactionType?, String?, String>,
) = TrackerViewModel.FilterParams(
    wallet = f1.first,
    period = f1.second,
    selectedMonthKey = f1.third,
    typeFilter = f2.first,
    categoryFilter = f2.second,
    search = f2.third,
)
