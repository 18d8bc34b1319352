/*
 * Holds one parsed backup: format version, export time in milliseconds, file-level currency,
 * transactions and an optional budget.
 */
package com.example.data.export

import com.example.data.local.BudgetEntity
import com.example.data.local.TransactionEntity

data class BackupData(
    val version: Int,
    val exportedAt: Long,
    val currency: String,
    val transactions: List<TransactionEntity>,
    val budget: BudgetEntity? = null
)
