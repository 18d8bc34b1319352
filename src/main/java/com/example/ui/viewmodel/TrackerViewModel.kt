package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import com.example.data.local.BudgetEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.data.model.WalletType
import com.example.data.repository.TransactionRepository
import com.example.data.sync.SyncStatus
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.Pair
import kotlin.Triple

@OptIn(ExperimentalCoroutinesApi::class)
class TrackerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: TransactionRepository
    /**
     * Keys read below must match the names under which settings are written to this private
     * preferences file.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("money_tracker_prefs", Context.MODE_PRIVATE)

    // Current filter state
    private val _selectedWallet = MutableStateFlow(WalletType.DAILY_SPENDING)
    /**
     * Each public StateFlow is a read-only view of its private MutableStateFlow, so only this
     * class can change these values.
     */
    val selectedWallet: StateFlow<WalletType> = _selectedWallet

    private val _selectedPeriod = MutableStateFlow(TimePeriodFilter.ALL_TIME)
    val selectedPeriod: StateFlow<TimePeriodFilter> = _selectedPeriod

    private val _selectedTypeFilter = MutableStateFlow(TransactionType.EXPENSE)
    val selectedTypeFilter: StateFlow<TransactionType> = _selectedTypeFilter

    private val _selectedCategoryFilter = MutableStateFlow("all")
    val selectedCategoryFilter: StateFlow<String> = _selectedCategoryFilter

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    // Language & Currency settings loaded from SharedPreferences
    private val _language = MutableStateFlow(
        AppLanguage.valueOf(
            prefs.getString("language", AppLanguage.EN.name) ?: AppLanguage.EN.name
        )
    )
    /**
     * The language is read once at construction, and AppLanguage.valueOf throws if the stored
     * string is not an AppLanguage constant name.
     */
    val language: StateFlow<AppLanguage> = _language

    /**
     * A missing currency falls back to "USD"; the elvis also covers a null return from getString.
     */
    private val _currency = MutableStateFlow(prefs.getString("currency", "USD") ?: "USD")
    val currency: StateFlow<String> = _currency

    // Cloud Sync and user auth fields
    private val _syncCode = MutableStateFlow(prefs.getString("sync_code", "") ?: "")
    val syncCode: StateFlow<String> = _syncCode

    private val _isSyncEnabled = MutableStateFlow(prefs.getBoolean("is_sync_enabled", false))
    val isSyncEnabled: StateFlow<Boolean> = _isSyncEnabled

    private val _userEmail = MutableStateFlow(prefs.getString("user_email", "") ?: "")
    val userEmail: StateFlow<String> = _userEmail

    /**
     * "User Name" is shown until a real name has been stored.
     */
    private val _userName = MutableStateFlow(prefs.getString("user_name", "User Name") ?: "User Name")
    val userName: StateFlow<String> = _userName

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing

    private val _activeMonthKey = MutableStateFlow("2026-05")
    val activeMonthKey: StateFlow<String> = _activeMonthKey

    private val _selectedMonthKey = MutableStateFlow<String?>(null)
    val selectedMonthKey: StateFlow<String?> = _selectedMonthKey

    val currentBudget: StateFlow<BudgetEntity?>

    // Combined filter and sync inputs feeding the UI state
    private val filterFlow1: Flow<Triple<WalletType, TimePeriodFilter, String>>
    private val filterFlow2: Flow<Triple<TransactionType, String, String>>
    /**
     * The six filter values travel as two Triples and are then merged into one FilterParams.
     */
    private val filterFlow: Flow<FilterParams>
    private val syncStateFlow: Flow<Triple<SyncStatus, String, Long>>
    private val userAccountFlow: Flow<Pair<String, String>>
    private val syncParamsFlow: Flow<SyncParams>
    private val appParamsFlow: Flow<AppParams>

    val uiState: StateFlow<TrackerUiState>

    private val _pendingDelete: MutableStateFlow<TransactionEntity?>
    val pendingDelete: StateFlow<TransactionEntity?>

    companion object {
        // 8000 ms, so a pending delete can be undone for 8 seconds.
        private const val UNDO_DELETE_WINDOW_MS = 8000L
    }
}
