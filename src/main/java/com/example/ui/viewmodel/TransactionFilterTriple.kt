/*
 * Groups type filter, category filter and search text into the triple that buildFilterParams reads
 * second.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionType

internal suspend fun transactionFilterTriple(
    typeFilter: TransactionType?,
    categoryFilter: String?,
    search: String,
): Triple<TransactionType?, String?, String> =
    Triple(typeFilter, categoryFilter, search)
