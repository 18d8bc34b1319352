/*
 * Holds one immutable snapshot of the tracker screen: transaction lists and income, expense and
 * balance totals, per-wallet cash and kpay figures, the period, month, type, category and search
 * filters, budget progress, language and currency, sync status and the signed-in account.
 */
package com.example.ui.viewmodel

import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.MonthItem
import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.data.model.WalletType
import com.example.data.sync.SyncStatus

/**
 * As a data class it gets value equality and copy(), so changing a field means building a new
 * instance; every field has a default, so TrackerUiState() is a complete starting state with the
 * ALL wallet, THIS_MONTH period, MYANMAR language, MMK currency, zero totals and the nullable
 * filter and account fields set to null.
 */
data class TrackerUiState(
    val transactions: List<TransactionEntity> = emptyList(),
    val allTransactions: List<TransactionEntity> = emptyList(),
    val totalIncome: Double = 0.0,
    val totalExpense: Double = 0.0,
    val netBalance: Double = 0.0,
    
    val selectedWallet: WalletType = WalletType.ALL,
    val cashBalance: Double = 0.0,
    val kpayBalance: Double = 0.0,
    val cashIncome: Double = 0.0,
    val cashExpense: Double = 0.0,
    val kpayIncome: Double = 0.0,
    val kpayExpense: Double = 0.0,
    val selectedPeriod: TimePeriodFilter = TimePeriodFilter.THIS_MONTH,
    val selectedMonthKey: String? = null,
    val availableMonths: List<MonthItem> = emptyList(),
    val activeMonthKey: String = "",
    val selectedTypeFilter: TransactionType? = null,
    val selectedCategoryFilter: String? = null,
    val searchQuery: String = "",

    
    val monthlyBudget: Double = 0.0,
    val budgetSpentPercentage: Float = 0f,

    val language: AppLanguage = AppLanguage.MYANMAR,
    val currency: String = "MMK",

    // Sync Status Indicators
    val syncCode: String = "",
    val isSyncEnabled: Boolean = false,
    val isSyncing: Boolean = false,
    val syncStatus: SyncStatus = SyncStatus.IDLE,
    val syncMessage: String? = null,
    val lastSyncTimestamp: Long = 0L,

    // Account Profile
    val userEmail: String? = null,
    val userName: String? = null,
    val isLoggedIn: Boolean = false
)
