package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.BudgetEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.MonthItem
import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.data.model.WalletType
import com.example.data.model.formatMonthEn
import com.example.data.model.formatMonthMm
import com.example.data.model.getMonthKey
import com.example.data.repository.TransactionRepository
import com.example.data.sync.FirestoreSyncManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TrackerViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("tracker_prefs", android.content.Context.MODE_PRIVATE)

    // Filter States
    private val _selectedWallet = MutableStateFlow(WalletType.ALL)
    val selectedWallet: StateFlow<WalletType> = _selectedWallet.asStateFlow()

    private val _selectedPeriod = MutableStateFlow(TimePeriodFilter.THIS_MONTH)
    val selectedPeriod: StateFlow<TimePeriodFilter> = _selectedPeriod.asStateFlow()

    private val _selectedTypeFilter = MutableStateFlow<TransactionType?>(null)
    val selectedTypeFilter: StateFlow<TransactionType?> = _selectedTypeFilter.asStateFlow()

    private val _selectedCategoryFilter = MutableStateFlow<String?>(null)
    val selectedCategoryFilter: StateFlow<String?> = _selectedCategoryFilter.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _language = MutableStateFlow(AppLanguage.MYANMAR)
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    private val _currency = MutableStateFlow("MMK")
    val currency: StateFlow<String> = _currency.asStateFlow()

    /**
     * Saved preferences seed these flows once, at construction.
     */
    private val _syncCode = MutableStateFlow(prefs.getString("sync_code", "") ?: "")
    val syncCode: StateFlow<String> = _syncCode.asStateFlow()

    private val _isSyncEnabled = MutableStateFlow(prefs.getBoolean("is_sync_enabled", false))
    val isSyncEnabled: StateFlow<Boolean> = _isSyncEnabled.asStateFlow()

    private val _userEmail = MutableStateFlow(prefs.getString("user_email", null))
    val userEmail: StateFlow<String?> = _userEmail.asStateFlow()

    private val _userName = MutableStateFlow(prefs.getString("user_name", null))
    val userName: StateFlow<String?> = _userName.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _activeMonthKey = MutableStateFlow(prefs.getString("active_month_key", null) ?: getCurrentMonthKey())
    @Suppress("unused")
    val activeMonthKey: StateFlow<String> = _activeMonthKey.asStateFlow()

    private val _selectedMonthKey = MutableStateFlow<String?>(null)
    val selectedMonthKey: StateFlow<String?> = _selectedMonthKey.asStateFlow()

    private val repository: TransactionRepository
    
    // Data flows
    private val currentBudget: StateFlow<BudgetEntity?>

    init {
        val db = AppDatabase.getDatabase(application)
        repository = TransactionRepository(db.transactionDao())
        
        // Active Budget flow (current month)
        val currentMonthK = getCurrentMonthKey()
        // The month key is read once here, so this budget stays on the month in which the
        // ViewModel was created.
        currentBudget = repository.getBudgetForMonth(currentMonthK)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
            
        // Remove demo data
        viewModelScope.launch {
            purgeDemoData()
        }

        // Start cloud sync with the signed-in account, or else with the sync code
        val activeEmail = _userEmail.value
        val activeCode = _syncCode.value
        
        // A signed-in email takes priority. The sync code is used only when sync is enabled and
        // the code is not blank.
        if (!activeEmail.isNullOrBlank()) {
            startFirestoreSync(activeEmail)
        } else if (_isSyncEnabled.value && activeCode.isNotBlank()) {
            startFirestoreSync(activeCode)
        }
    }

    /**
     * These properties are initialised after the init block because uiState reads repository and
     * currentBudget. Kotlin runs initialisers and init blocks in declaration order, so moving init
     * below uiState would read them before they are assigned.
     */
    private val filterFlow1 = combine(_selectedWallet, _selectedPeriod, _selectedMonthKey) { wallet, period, monthKey ->
        Triple(wallet, period, monthKey)
    }

    private val filterFlow2 = combine(_selectedTypeFilter, _selectedCategoryFilter, _searchQuery) { typeF, catF, search ->
        Triple(typeF, catF, search)
    }

    /**
     * The six filter flows are combined as two triples because combine's typed overloads stop at
     * five flows.
     */
    private val filterFlow = combine(filterFlow1, filterFlow2) { f1, f2 ->
        FilterParams(f1.first, f1.second, f2.first, f2.second, f2.third, f1.third)
    }

    private val syncStateFlow = combine(
        FirestoreSyncManager.syncStatus,
        FirestoreSyncManager.syncMessage,
        FirestoreSyncManager.lastSyncTimestamp
    ) { status, msg, ts -> Triple(status, msg, ts) }

    private val userAccountFlow = combine(
        _userEmail,
        _userName
    ) { email, name -> Pair(email, name) }

    private val syncParamsFlow = combine(
        _syncCode,
        _isSyncEnabled,
        _isSyncing,
        syncStateFlow,
        userAccountFlow
    ) { code, enabled, syncing, syncState, userAccount ->
        SyncParams(code, enabled, syncing, syncState.first, syncState.second, syncState.third, userAccount.first, userAccount.second)
    }

    private val appParamsFlow = combine(_language, _currency, syncParamsFlow) { lang, curr, syncParams ->
        AppParams(
            lang,
            curr,
            syncParams.syncCode,
            syncParams.isSyncEnabled,
            syncParams.isSyncing,
            syncParams.syncStatus,
            syncParams.syncMessage,
            syncParams.lastSyncTimestamp,
            syncParams.userEmail,
            syncParams.userName
        )
    }

    /**
     * WhileSubscribed(5000) keeps the upstream running for five seconds after the last collector
     * leaves, so a brief resubscription does not restart the database query.
     */
    val uiState: StateFlow<TrackerUiState> = combine(
        repository.getAllTransactions(),
        filterFlow,
        currentBudget,
        appParamsFlow
    ) { allTx, filter, budget, appParams ->
        // Calculate global all-time balance per wallet!
        var allCash = 0.0
        var allKpay = 0.0
        allTx.forEach { txn ->
            val isKp = txn.paymentMethod.equals("kpay", ignoreCase = true)
            when (txn.type) {
                "INCOME" -> {
                    if (isKp) allKpay += txn.amount else allCash += txn.amount
                }
                "EXPENSE" -> {
                    if (isKp) allKpay -= txn.amount else allCash -= txn.amount
                }
                "TRANSFER" -> {
                    val source = txn.paymentMethod.lowercase()
                    // A transfer with no destination goes to the other wallet. Any pair other than
                    // kpay→cash or cash→kpay, such as a transfer to the same wallet, changes no
                    // balance. The fee comes only from the source: a kpay→cash transfer of 10,000
                    // with a 200 fee gives kpay −10,200 and cash +10,000.
                    val dest = txn.transferToWallet?.lowercase() ?: (if (source == "kpay") "cash" else "kpay")
                    val fee = txn.transferFee
                    if (source == "kpay" && dest == "cash") {
                        allKpay -= (txn.amount + fee)
                        allCash += txn.amount
                    } else if (source == "cash" && dest == "kpay") {
                        allCash -= (txn.amount + fee)
                        allKpay += txn.amount
                    }
                }
            }
        }

        // The active month is always listed, even when it has no transactions. Keys sort as
        // strings, so newest-first holds only while the month part is zero-padded.
        val allMonthKeys = allTx.map { getMonthKey(it.timestamp) }.toMutableSet()
        allMonthKeys.add(_activeMonthKey.value)
        val sortedKeys = allMonthKeys.sortedDescending()
        val availableMonths = sortedKeys.map { k ->
            val parts = k.split("-")
            // A key that does not parse still yields an entry, using fixed fallback year and month
            // values.
            val y = parts.getOrNull(0)?.toIntOrNull() ?: 2026
            val m = parts.getOrNull(1)?.toIntOrNull() ?: 1
            MonthItem(k, formatMonthMm(y, m), formatMonthEn(y, m), y, m)
        }

        // A chosen month overrides the period filter.
        val baseFiltered = if (filter.selectedMonthKey != null) {
            allTx.filter { getMonthKey(it.timestamp) == filter.selectedMonthKey }
        } else {
            filterByPeriod(allTx, filter.period)
        }

        // Calculate period-specific totals for each wallet
        var pCashIncome = 0.0
        var pCashExpense = 0.0
        var pKpayIncome = 0.0
        var pKpayExpense = 0.0
        // Per-wallet period totals count a transfer as expense for the source (amount plus fee)
        // and income for the destination. Their sum therefore differs from the all-wallet totals.
        baseFiltered.forEach { txn ->
            val isKp = txn.paymentMethod.equals("kpay", ignoreCase = true)
            when (txn.type) {
                "INCOME" -> {
                    if (isKp) pKpayIncome += txn.amount else pCashIncome += txn.amount
                }
                "EXPENSE" -> {
                    if (isKp) pKpayExpense += txn.amount else pCashExpense += txn.amount
                }
                "TRANSFER" -> {
                    val source = txn.paymentMethod.lowercase()
                    val dest = txn.transferToWallet?.lowercase() ?: (if (source == "kpay") "cash" else "kpay")
                    val fee = txn.transferFee
                    if (source == "kpay" && dest == "cash") {
                        pKpayExpense += (txn.amount + fee)
                        pCashIncome += txn.amount
                    } else if (source == "cash" && dest == "kpay") {
                        pCashExpense += (txn.amount + fee)
                        pKpayIncome += txn.amount
                    }
                }
            }
        }

        // Apply wallet filter
        val walletFiltered = baseFiltered.filter { txn ->
            when (filter.wallet) {
                WalletType.ALL -> true
                WalletType.CASH -> {
                    if (txn.type == "TRANSFER") {
                        // A transfer appears under a wallet when either its source or its
                        // destination is that wallet.
                        txn.paymentMethod.equals("cash", ignoreCase = true) || txn.transferToWallet?.equals("cash", ignoreCase = true) == true
                    } else {
                        !txn.paymentMethod.equals("kpay", ignoreCase = true)
                    }
                }
                WalletType.KPAY -> {
                    if (txn.type == "TRANSFER") {
                        txn.paymentMethod.equals("kpay", ignoreCase = true) || txn.transferToWallet?.equals("kpay", ignoreCase = true) == true
                    } else {
                        txn.paymentMethod.equals("kpay", ignoreCase = true)
                    }
                }
            }
        }

        // Apply other filters
        val finalFiltered = walletFiltered.filter { txn ->
            val typeMatch = filter.typeFilter == null || txn.type == filter.typeFilter.name
            val catMatch = filter.categoryFilter == null || txn.categoryId == filter.categoryFilter
            val searchMatch = filter.search.isBlank() || 
                              txn.note.contains(filter.search, ignoreCase = true) ||
                              txn.categoryNameEn.contains(filter.search, ignoreCase = true) ||
                              txn.categoryNameMm.contains(filter.search, ignoreCase = true) ||
                              txn.paymentMethod.contains(filter.search, ignoreCase = true)
            typeMatch && catMatch && searchMatch
        }

        // Calculate periodic totals
        val totals = when (filter.wallet) {
            WalletType.ALL -> {
                val inc = baseFiltered.filter { it.type == "INCOME" }.sumOf { it.amount }
                val exp = baseFiltered.filter { it.type == "EXPENSE" }.sumOf { it.amount } + 
                          baseFiltered.filter { it.type == "TRANSFER" }.sumOf { it.transferFee }
                Triple(inc, exp, allCash + allKpay)
            }
            WalletType.CASH -> {
                Triple(pCashIncome, pCashExpense, allCash)
            }
            WalletType.KPAY -> {
                Triple(pKpayIncome, pKpayExpense, allKpay)
            }
        }
        val totalIncome = totals.first
        val totalExpense = totals.second
        val balance = totals.third

        // Budget Usage Percentage (always computed for the current month)
        val currentLimit = budget?.monthlyLimit ?: 500000.0
        val currentMonthTx = filterByPeriod(allTx, TimePeriodFilter.THIS_MONTH)
        val currentMonthExpense = currentMonthTx.filter { it.type == "EXPENSE" }.sumOf { it.amount }
        val usagePercent = if (currentLimit > 0) (currentMonthExpense / currentLimit * 100f).toFloat().coerceIn(0f, 150f) else 0f

        TrackerUiState(
            filteredTransactions = finalFiltered.sortedWith(
                compareByDescending<TransactionEntity> { it.timestamp }.thenByDescending { it.id }
            ),
            allTransactions = allTx,
            totalIncome = totalIncome,
            totalExpense = totalExpense,
            balance = balance,
            selectedWallet = filter.wallet,
            cashBalance = allCash,
            kpayBalance = allKpay,
            
            cashIncome = pCashIncome,
            cashExpense = pCashExpense,
            kpayIncome = pKpayIncome,
            kpayExpense = pKpayExpense,
            
            selectedPeriod = filter.period,
            selectedMonthKey = filter.selectedMonthKey,
            availableMonths = availableMonths,
            activeMonthKey = _activeMonthKey.value,
            selectedTypeFilter = filter.typeFilter,
            selectedCategoryFilter = filter.categoryFilter,
            searchQuery = filter.search,
            monthlyBudget = currentLimit,
            budgetUsagePercentage = usagePercent,
            language = appParams.language,
            currency = appParams.currency,
            syncCode = appParams.syncCode,
            isSyncEnabled = appParams.isSyncEnabled || !appParams.userEmail.isNullOrBlank(),
            isSyncing = appParams.isSyncing,
            syncStatus = appParams.syncStatus,
            syncMessage = appParams.syncMessage,
            lastSyncTimestamp = appParams.lastSyncTimestamp,
            userEmail = appParams.userEmail,
            userName = appParams.userName,
            isSignedIn = !appParams.userEmail.isNullOrBlank()
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TrackerUiState())

    // Pending deletion
    private val _pendingDelete = MutableStateFlow<TransactionEntity?>(null)
    val pendingDelete: StateFlow<TransactionEntity?> = _pendingDelete.asStateFlow()

    companion object
}
