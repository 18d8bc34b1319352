/*
 * Backs the money tracker screens by keeping filter, language, currency and account state in
 * StateFlows, most of them read from and written back to SharedPreferences, and folding them with
 * the repository's transaction list into a single TrackerUiState. Every write goes to the local
 * repository first. When a ledger key exists (a signed-in email, else a shared code), the write is
 * then pushed to Firestore, and incoming Firestore changes are merged back by comparing updatedAt.
 * A deleted row is kept in pendingDelete for a short undo window. Backup import and export, the
 * monthly rollover and report sharing each read a one-time snapshot of the transaction list
 * through first().
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.auth.FirebaseAuthManager
import com.example.data.export.BackupRestoreManager
import com.example.data.export.ImportSummary
import com.example.data.export.ReportExporter
import com.example.data.local.AppDatabase
import com.example.data.local.BudgetEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.CategoriesData
import com.example.data.model.CategoryItem
import com.example.data.model.MonthItem
import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.data.model.TransferDirection
import com.example.data.model.WalletType
import com.example.data.model.formatMonthEn
import com.example.data.model.formatMonthMm
import com.example.data.model.getMonthKey
import com.example.data.repository.TransactionRepository
import com.example.data.sync.FirestoreSyncManager
import com.example.data.sync.SyncStatus
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class TrackerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Assigned in the init block, which must run before the flow properties declared after it.
     */
    private val repository: TransactionRepository
    private val appContext = application.applicationContext
    /**
     * Holds the keys language, currency, sync_code, is_sync_enabled, user_email, user_name and
     * active_month_key. Each is read once when its flow is created and written again by the
     * matching setter.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE)

    // Current filter state
    private val _selectedWallet = MutableStateFlow(WalletType.ALL)
    /**
     * Only the setters below write the private flow; callers get a read-only view of it.
     */
    val selectedWallet: StateFlow<WalletType> = _selectedWallet

    /**
     * Starts at THIS_MONTH, but resetFilters moves it to ALL rather than back to this start value.
     */
    private val _selectedPeriod = MutableStateFlow(TimePeriodFilter.THIS_MONTH)
    val selectedPeriod: StateFlow<TimePeriodFilter> = _selectedPeriod.asStateFlow()

    /**
     * Null means no type restriction; otherwise the enum name is compared with the stored type
     * string.
     */
    private val _selectedTypeFilter = MutableStateFlow<TransactionType?>(null)
    val selectedTypeFilter: StateFlow<TransactionType?> = _selectedTypeFilter

    /**
     * Null means any category; otherwise the categoryId must match exactly.
     */
    private val _selectedCategoryFilter = MutableStateFlow<String?>(null)
    val selectedCategoryFilter: StateFlow<String?> = _selectedCategoryFilter

    /**
     * A blank query switches the text search off entirely, so whitespace alone matches every row.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    // Language & Currency settings loaded from SharedPreferences
    private val _language = MutableStateFlow(loadLanguage())
    /**
     * Seeded from loadLanguage during construction and persisted again by setLanguage.
     */
    val language: StateFlow<AppLanguage> = _language

    /**
     * A missing currency falls back to "MMK"; the elvis also covers a null return from getString.
     */
    private val _currency = MutableStateFlow(prefs.getString("currency", "MMK") ?: "MMK")
    /**
     * Read by formatMoney to pick a symbol, and copied onto each new or edited transaction and
     * onto budgets.
     */
    val currency: StateFlow<String> = _currency

    // Cloud Sync and user auth fields
    private val _syncCode = MutableStateFlow(prefs.getString("sync_code", "") ?: "")
    /**
     * An empty string means no shared ledger code; getActiveLedgerKey falls back to this value
     * when no email is set.
     */
    val syncCode: StateFlow<String> = _syncCode

    /**
     * Read at startup only together with a non-blank code. uiState also reports sync as enabled
     * whenever a user email is present.
     */
    private val _isSyncEnabled = MutableStateFlow(prefs.getBoolean("is_sync_enabled", false))
    val isSyncEnabled: StateFlow<Boolean> = _isSyncEnabled

    /**
     * Null when signed out; a non-blank value takes precedence over the sync code as the ledger
     * key.
     */
    private val _userEmail = MutableStateFlow(prefs.getString("user_email", null))
    val userEmail: StateFlow<String?> = _userEmail.asStateFlow()

    private val _userName = MutableStateFlow(prefs.getString("user_name", null))
    val userName: StateFlow<String?> = _userName.asStateFlow()

    /**
     * In-memory busy flag set around uploads and authentication calls; it is not persisted.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing

    /**
     * The month the user last rolled over to with startNewMonth, stored in yyyy-MM form; it falls
     * back to the current calendar month when nothing is stored.
     */
    private val _activeMonthKey = MutableStateFlow(prefs.getString("active_month_key", null) ?: getCurrentMonthKey())
    @Suppress("unused")
    val activeMonthKey: StateFlow<String> = _activeMonthKey.asStateFlow()

    /**
     * Null leaves the period filter in charge; a non-null month key overrides the period in
     * uiState.
     */
    private val _selectedMonthKey = MutableStateFlow<String?>(null)
    val selectedMonthKey: StateFlow<String?> = _selectedMonthKey

    /**
     * Assigned in init because it needs the repository, which is also created there.
     */
    val currentBudget: StateFlow<BudgetEntity?>

    /**
     * Kotlin runs property initializers and init blocks top to bottom. The filter flows and
     * uiState below read repository and currentBudget, so this block must stay above them.
     */
    init {
        val db = AppDatabase.getDatabase(application)
        repository = TransactionRepository(db.transactionDao())
        
        // Active Budget flow (current month)
        val currentMonthKey = getCurrentMonthKey()
        // The month key is captured once, so this flow keeps following that month even if the
        // calendar month changes while the view model lives. WhileSubscribed(5000) stops the
        // upstream five seconds after the last collector leaves, and the value is null until the
        // first emission.
        currentBudget = repository.getBudgetForMonth(currentMonthKey)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
            
        // Remove demo data
        viewModelScope.launch {
            // Runs in its own coroutine, so construction does not wait for the deletions to
            // finish.
            purgeDemoData()
        }

        // Start cloud sync with the signed-in account, or else with the sync code
        val activeEmail = _userEmail.value
        val activeCode = _syncCode.value
        
        // A signed-in email always wins. Code-based sync starts only when the persisted flag is
        // true and the code is non-blank; otherwise no listener is started.
        if (!activeEmail.isNullOrBlank()) {
            startFirestoreSync(activeEmail)
        } else if (_isSyncEnabled.value && activeCode.isNotBlank()) {
            startFirestoreSync(activeCode)
        }
    }

    /**
     * The typed combine overloads of kotlinx take at most five flows, so the six filter inputs are
     * grouped into two triples and later rebuilt as FilterParams.
     */
    private val filterFlow1 = combine(_selectedWallet, _selectedPeriod, _selectedMonthKey) { wallet, period, monthKey ->
        Triple(wallet, period, monthKey)
    }

    private val filterFlow2 = combine(_selectedTypeFilter, _selectedCategoryFilter, _searchQuery) { typeF, catF, search ->
        Triple(typeF, catF, search)
    }

    /**
     * A change to any one of the six filter inputs emits a new FilterParams, which re-runs the
     * whole uiState calculation.
     */
    private val filterFlow = combine(filterFlow1, filterFlow2) { f1, f2 ->
        FilterParams(f1.first, f1.second, f1.third, f2.first, f2.second, f2.third)
    }

    /**
     * These three flows belong to the FirestoreSyncManager object, so their values are shared by
     * every holder of that object rather than owned by this view model.
     */
    private val syncStateFlow = combine(
        FirestoreSyncManager.syncStatus,
        FirestoreSyncManager.syncMessage,
        FirestoreSyncManager.lastSyncTimestamp
    ) { status, msg, ts -> Triple(status, msg, ts) }

    private val userAccountFlow = combine(
        _userEmail,
        _userName
    ) { email, name -> Pair(email, name) }

    /**
     * Five inputs is the limit of a typed combine, which is why sync state and account fields
     * arrive already paired.
     */
    private val syncParamsFlow = combine(
        _syncCode,
        _isSyncEnabled,
        _isSyncing,
        syncStateFlow,
        userAccountFlow
    ) { code, enabled, syncing, syncState, userAccount ->
        SyncParams(code, enabled, syncing, syncState.first, syncState.second, syncState.third, userAccount.first, userAccount.second)
    }

    /**
     * Flattens the sync parameters into AppParams so the uiState lambda reads plain fields.
     */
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
     * Recomputed whenever the transaction list, any filter, the budget or any app or sync setting
     * emits, and each run scans the full list again. Subscribers see an empty TrackerUiState until
     * the first combination arrives.
     */
    val uiState: StateFlow<TrackerUiState> = combine(
        repository.allTransactions,
        filterFlow,
        currentBudget,
        appParamsFlow
    ) { allTx, filter, budget, appParams ->
        // Calculate global all-time balance per wallet!
        var allCash = 0.0
        // Balances are all-time totals over every transaction and ignore all filters.
        var allKpay = 0.0
        // For income and expense, a payment method equal to "kpay" (ignoring case) counts toward
        // KPay and anything else counts as cash. For example, a 5,000 expense paid with "KPay"
        // lowers allKpay by 5,000.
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
                    // When transferToWallet is missing, the destination is taken to be the other
                    // wallet: a "kpay" source sends to cash, and any other source sends to kpay.
                    val dest = txn.transferToWallet?.lowercase() ?: (if (source == "kpay") "cash" else "kpay")
                    val fee = txn.transferFee
                    // The source pays the amount plus the fee and the destination receives only
                    // the amount. For example, KPay to cash of 10,000 with a 500 fee gives allKpay
                    // −10,500 and allCash +10,000. A source that is neither "kpay" nor "cash"
                    // changes nothing.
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

        // Month keys come from transaction timestamps, and the active month is added so it is
        // listed even with no rows. The set removes duplicates.
        val allMonthKeys = allTx.map { getMonthKey(it.timestamp) }.toMutableSet()
        allMonthKeys.add(_activeMonthKey.value)
        // Zero-padded yyyy-MM strings sort in date order, so sorting them descending lists the
        // newest month first.
        val sortedKeys = allMonthKeys.sortedDescending()
        val availableMonths = sortedKeys.map { k ->
            val parts = k.split("-")
            // Parts that fail to parse fall back to a fixed year and to month 1 instead of
            // throwing.
            val y = parts.getOrNull(0)?.toIntOrNull() ?: 2026
            val m = parts.getOrNull(1)?.toIntOrNull() ?: 1
            MonthItem(k, formatMonthMm(y, m), formatMonthEn(y, m), y, m)
        }

        // A selected month replaces the period filter completely; the period applies only when no
        // month is selected.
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
        // Per-wallet totals for the filtered period. A transfer counts as expense (amount plus
        // fee) on its source and as income (amount only) on its destination, so the 10,000
        // transfer with a 500 fee adds 10,500 to pKpayExpense and 10,000 to pCashIncome. These
        // totals use baseFiltered, so the wallet, type, category and search filters do not affect
        // them.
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
                    // A transfer appears in a wallet view when either side matches, so a
                    // KPay-to-cash transfer shows under both CASH and KPAY.
                    if (txn.type == "TRANSFER") {
                        txn.paymentMethod.equals("cash", ignoreCase = true) || txn.transferToWallet?.equals("cash", ignoreCase = true) == true
                    } else {
                        // For a non-transfer row, any method other than "kpay" counts as cash,
                        // matching the balance rule above.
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
            // The search is a case-insensitive substring match against the note, both category
            // names and the payment method.
            val searchMatch = filter.search.isBlank() || 
                              txn.note.contains(filter.search, ignoreCase = true) ||
                              txn.categoryNameEn.contains(filter.search, ignoreCase = true) ||
                              txn.categoryNameMm.contains(filter.search, ignoreCase = true) ||
                              txn.paymentMethod.contains(filter.search, ignoreCase = true)
            // A row is kept only when all three checks pass. These filters shape the transaction
            // list only; the totals come from baseFiltered.
            typeMatch && catMatch && searchMatch
        }

        // Calculate periodic totals
        val totals = when (filter.wallet) {
            // In the ALL view, transfers do not count as income or expense, because they only move
            // money between the user's own wallets, but their fees do count as expense. For
            // example, income 100,000, expense 40,000 and one transfer with a 500 fee give an
            // expense of 40,500.
            WalletType.ALL -> {
                val inc = baseFiltered.filter { it.type == "INCOME" }.sumOf { it.amount }
                val exp = baseFiltered.filter { it.type == "EXPENSE" }.sumOf { it.amount } + 
                          baseFiltered.filter { it.type == "TRANSFER" }.sumOf { it.transferFee }
                Triple(inc, exp, allCash + allKpay)
            }
            // A single-wallet view uses that wallet's period totals, which include transfer legs,
            // together with that wallet's all-time balance.
            WalletType.CASH -> {
                Triple(pCashIncome, pCashExpense, allCash)
            }
            WalletType.KPAY -> {
                Triple(pKpayIncome, pKpayExpense, allKpay)
            }
        }
        // netBalance is the all-time balance of the chosen wallet or wallets, not the period's
        // income minus its expense.
        val totalIncome = totals.first
        val totalExpense = totals.second
        val balance = totals.third

        // Budget Usage Percentage (always computed for the current month)
        val currentLimit = budget?.monthlyLimit ?: 500000.0
        // Budget usage always looks at the current calendar month, whatever filters are selected,
        // and counts EXPENSE amounts only, without transfer fees.
        val currentMonthTx = filterByPeriod(allTx, TimePeriodFilter.THIS_MONTH)
        val currentMonthExpense = currentMonthTx.filter { it.type == "EXPENSE" }.sumOf { it.amount }
        // With no stored budget the limit is 500,000. Spending 600,000 against it gives 120, while
        // 900,000 would give 180 and is clamped to 150; a limit of zero or less gives 0.
        val usagePercent = if (currentLimit > 0) (currentMonthExpense / currentLimit * 100f).toFloat().coerceIn(0f, 150f) else 0f

        // Newest first; rows with the same timestamp are ordered by descending id, so the order
        // stays stable between emissions.
        TrackerUiState(
            transactions = finalFiltered.sortedWith(
                compareByDescending<TransactionEntity> { it.timestamp }.thenByDescending { it.id }
            ),
            allTransactions = allTx,
            totalIncome = totalIncome,
            totalExpense = totalExpense,
            netBalance = balance,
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
            budgetSpentPercentage = usagePercent,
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
            isLoggedIn = !appParams.userEmail.isNullOrBlank()
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TrackerUiState())

    // Pending deletion
    private val _pendingDelete = MutableStateFlow<TransactionEntity?>(null)
    /**
     * Holds the most recently deleted row so it can be undone. It is cleared by undoLastDelete or
     * when the undo window ends.
     */
    val pendingDelete: StateFlow<TransactionEntity?> = _pendingDelete.asStateFlow()

    companion object {
        // Length of the undo window in milliseconds, used by both delete paths.
        private const val UNDO_DELETE_WINDOW_MS = 8000L
    }

    /**
     * Locale.US fixes the digit and format output whatever the device locale is. A new formatter
     * is made on each call because SimpleDateFormat is not thread-safe.
     */
    private fun getCurrentMonthKey(): String {
        val sdf = SimpleDateFormat("yyyy-MM", Locale.US)
        return sdf.format(Date())
    }

    /**
     * Defaults to MYANMAR. valueOf throws IllegalArgumentException for a stored name that matches
     * no constant, and because this runs while properties are initialised, construction would then
     * fail.
     */
    private fun loadLanguage(): AppLanguage =
        AppLanguage.valueOf(
            prefs.getString("language", AppLanguage.MYANMAR.name) ?: AppLanguage.MYANMAR.name
        )

    /**
     * The key is the ledger to follow, either an email or a shared code. The first callback
     * upserts remote rows and the second deletes by syncId.
     */
    private fun startFirestoreSync(code: String) {
        FirestoreSyncManager.startListening(
            code,
            viewModelScope,
            { entity ->
                val existing = repository.getBySyncId(entity.syncId)
                // A syncId not found locally is inserted. An existing row is replaced only when
                // the remote updatedAt is strictly greater (remote 200 against local 100 updates,
                // while equal values keep local). Copying the local id keeps the update aimed at
                // the same row's primary key.
                if (existing == null) {
                    repository.insert(entity)
                } else {
                    // Only apply a remote change when it is newer than the local copy
                    if (entity.updatedAt > existing.updatedAt) {
                        repository.update(entity.copy(id = existing.id))
                    }
                }
            },
            { syncId ->
                repository.deleteBySyncId(syncId)
            }
        )
    }

    fun setSelectedWallet(wallet: WalletType) {
        _selectedWallet.value = wallet
    }

    /**
     * A non-null month overrides the period in uiState; passing null hands control back to the
     * period filter.
     */
    fun setSelectedMonth(monthKey: String?) {
        _selectedMonthKey.value = monthKey
    }

    fun setWallet(wallet: WalletType) {
        _selectedWallet.value = wallet
    }

    fun setPeriod(period: TimePeriodFilter) {
        _selectedPeriod.value = period
    }

    fun setTypeFilter(type: TransactionType?) {
        _selectedTypeFilter.value = type
    }

    fun setCategoryFilter(categoryId: String?) {
        _selectedCategoryFilter.value = categoryId
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setLanguage(lang: AppLanguage) {
        _language.value = lang
        // apply() saves in the background, while the flow updates at once, so the UI does not wait
        // for the disk write.
        prefs.edit().putString("language", lang.name).apply()
    }

    fun toggleLanguage() {
        // Toggles between the two languages only; any language other than MYANMAR switches to
        // MYANMAR.
        val next = if (_language.value == AppLanguage.MYANMAR) AppLanguage.ENGLISH else AppLanguage.MYANMAR
        setLanguage(next)
    }

    fun setCurrency(curr: String) {
        _currency.value = curr
        prefs.edit().putString("currency", curr).apply()
    }

    /**
     * The period goes to ALL, not to its THIS_MONTH start value. _selectedMonthKey is not cleared
     * here, so a selected month still overrides the period.
     */
    fun resetFilters() {
        _selectedWallet.value = WalletType.ALL
        _selectedPeriod.value = TimePeriodFilter.ALL
        _selectedTypeFilter.value = null
        _selectedCategoryFilter.value = null
        _searchQuery.value = ""
    }

    // A non-blank signed-in email takes precedence over the manual sync code
    private fun getActiveLedgerKey(): String {
        // Returns the email when it is non-blank, else the sync code, which may be empty. Callers
        // treat a blank result as "do not sync".
        val profileEmail = _userEmail.value
        if (!profileEmail.isNullOrBlank()) return profileEmail
        return _syncCode.value
    }

    fun addTransaction(
        type: TransactionType,
        amount: Double,
        categoryId: String,
        note: String,
        paymentMethod: String,
        timestamp: Long = System.currentTimeMillis()
    ) {
        // An unknown category id gets fallback names, while the id itself is still stored as
        // given.
        val category = CategoriesData.getCategory(categoryId)
        val catNameEn = category?.nameEn ?: "Other"
        val catNameMm = category?.nameMm ?: "အခြား"

        // A fresh random syncId identifies the row across devices and backups, and updatedAt
        // decides which copy wins in later merges.
        val entity = TransactionEntity(
            syncId = UUID.randomUUID().toString(),
            type = type.name,
            amount = amount,
            categoryId = categoryId,
            categoryNameEn = catNameEn,
            categoryNameMm = catNameMm,
            note = note.trim(),
            paymentMethod = paymentMethod,
            currency = _currency.value,
            timestamp = timestamp,
            updatedAt = System.currentTimeMillis()
        )
        // The insert runs before the push in the same coroutine, so the remote copy is sent only
        // after the local write. The push is skipped when there is no ledger key.
        viewModelScope.launch {
            repository.insert(entity)
            val activeKey = getActiveLedgerKey()
            if (activeKey.isNotBlank()) {
                FirestoreSyncManager.pushTransaction(activeKey, entity)
            }
        }
    }

    fun addTransfer(
        direction: TransferDirection,
        amount: Double,
        fee: Double = 0.0,
        note: String = "",
        timestamp: Long = System.currentTimeMillis()
    ) {
        val fromW = direction.fromWallet
        val toW = direction.toWallet
        // The default note is chosen from the direction and the language at creation time and is
        // not re-localised later.
        val defaultPrefixEn = if (direction == TransferDirection.KPAY_TO_CASH) "KPay to Cash Transfer (Cash Out)" else "Cash to KPay Transfer (Cash In)"
        val defaultPrefixMm = if (direction == TransferDirection.KPAY_TO_CASH) "KPay မှ ငွေသားသို့ လဲလှယ်ခြင်း (ငွေထုတ်)" else "ငွေသားမှ KPay သို့ လဲလှယ်ခြင်း (ငွေသွင်း)"
        val finalNote = if (note.isBlank()) {
            if (_language.value == AppLanguage.MYANMAR) defaultPrefixMm else defaultPrefixEn
        } else {
            note.trim()
        }
        val catNameEn = "Wallet Transfer / Exchange"
        val catNameMm = "ပိုက်ဆံအိတ် ငွေလွှဲ / လဲလှယ်ခြင်း"
        // A transfer is stored as a single row: paymentMethod holds the source wallet,
        // transferToWallet the destination and transferFee the fee, which is how uiState computes
        // its legs.
        val entity = TransactionEntity(
            syncId = UUID.randomUUID().toString(),
            type = "TRANSFER",
            amount = amount,
            categoryId = "transfer",
            categoryNameEn = catNameEn,
            categoryNameMm = catNameMm,
            note = finalNote,
            paymentMethod = fromW,
            transferToWallet = toW,
            transferFee = fee,
            currency = _currency.value,
            timestamp = timestamp,
            updatedAt = System.currentTimeMillis()
        )
        viewModelScope.launch {
            repository.insert(entity)
            val activeKey = getActiveLedgerKey()
            if (activeKey.isNotBlank()) {
                FirestoreSyncManager.pushTransaction(activeKey, entity)
            }
        }
    }

    fun updateTransaction(transaction: TransactionEntity) {
        // Bumping updatedAt makes this copy win over older remote or backup copies in the
        // updatedAt comparisons.
        val updatedTx = transaction.copy(updatedAt = System.currentTimeMillis())
        viewModelScope.launch {
            repository.update(updatedTx)
            val activeKey = getActiveLedgerKey()
            if (activeKey.isNotBlank()) {
                FirestoreSyncManager.pushTransaction(activeKey, updatedTx)
            }
        }
    }

    fun editTransaction(
        id: Long,
        syncId: String,
        type: TransactionType,
        amount: Double,
        categoryId: String,
        note: String,
        paymentMethod: String,
        timestamp: Long
    ) {
        // Builds a complete entity that keeps the given id, so the update replaces that row. A
        // blank syncId gets a new UUID, and the currency becomes the current setting.
        val category = CategoriesData.getCategory(categoryId)
        updateTransaction(
            TransactionEntity(
                id = id,
                syncId = syncId.ifBlank { UUID.randomUUID().toString() },
                type = type.name,
                amount = amount,
                categoryId = categoryId,
                categoryNameEn = category?.nameEn ?: "Other",
                categoryNameMm = category?.nameMm ?: "အခြား",
                note = note.trim(),
                paymentMethod = paymentMethod,
                currency = _currency.value,
                timestamp = timestamp,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    fun editTransfer(
        id: Long,
        syncId: String,
        direction: TransferDirection,
        amount: Double,
        fee: Double,
        note: String,
        timestamp: Long
    ) {
        val fromWallet = direction.fromWallet
        val toWallet = direction.toWallet
        // Same default-note rule as addTransfer, applied only when the edited note is blank.
        val localizedNote = if (note.isNotBlank()) {
            note.trim()
        } else {
            if (_language.value == AppLanguage.MYANMAR) {
                if (direction == TransferDirection.KPAY_TO_CASH) "KPay မှ ငွေသားသို့ လဲလှယ်ခြင်း (ငွေထုတ်)"
                else "ငွေသားမှ KPay သို့ လဲလှယ်ခြင်း (ငွေသွင်း)"
            } else {
                if (direction == TransferDirection.KPAY_TO_CASH) "KPay to Cash Transfer (Cash Out)"
                else "Cash to KPay Transfer (Cash In)"
            }
        }
        updateTransaction(
            TransactionEntity(
                id = id,
                syncId = syncId.ifBlank { UUID.randomUUID().toString() },
                type = "TRANSFER",
                amount = amount,
                categoryId = "transfer",
                categoryNameEn = "Wallet Transfer / Exchange",
                categoryNameMm = "ပိုက်ဆံအိတ် ငွေလွှဲ / လဲလှယ်ခြင်း",
                note = localizedNote,
                paymentMethod = fromWallet,
                transferToWallet = toWallet,
                transferFee = fee,
                currency = _currency.value,
                timestamp = timestamp,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    private suspend fun purgeDemoData() {
        // One-time snapshot of the list; first() takes a single emission and stops collecting.
        val currentList = repository.allTransactions.first()
        // Rows are recognised as demo data only by their syncId prefix.
        val demoTransactions = currentList.filter { it.syncId.startsWith("DEMO_") }
        if (demoTransactions.isEmpty()) return
        val ledgerKey = getActiveLedgerKey()
        demoTransactions.forEach { transaction ->
            repository.delete(transaction)
            if (ledgerKey.isNotBlank()) {
                FirestoreSyncManager.markTransactionDeleted(ledgerKey, transaction.syncId)
            }
        }
    }

    fun deleteTransaction(transaction: TransactionEntity) {
        viewModelScope.launch {
            // Keep the deleted transaction so it can be restored by undo
            repository.delete(transaction)
            // Set only after the local delete, so an undo always has something to restore.
            _pendingDelete.value = transaction
            val ledgerKey = getActiveLedgerKey()
            if (ledgerKey.isNotBlank()) {
                FirestoreSyncManager.markTransactionDeleted(ledgerKey, transaction.syncId)
            }
            
            // Clear pending delete after 8 seconds
            delay(UNDO_DELETE_WINDOW_MS)
            // The id check stops an older timer from clearing a newer deletion. For example, if A
            // is deleted at 0 s and B at 3 s, A's timer at 8 s finds B pending and leaves it, and
            // B clears at 11 s.
            if (_pendingDelete.value?.id == transaction.id) {
                _pendingDelete.value = null
            }
        }
    }

    fun deleteTransactionById(id: Long) {
        viewModelScope.launch {
            // We need to fetch it from list to backup it
            val currentList = repository.allTransactions.first()
            // The row is looked up before deletion so it can be restored. If no row has this id,
            // pendingDelete becomes null and nothing is marked deleted remotely.
            val itemToDelete = currentList.find { it.id == id }
            repository.deleteById(id)
            _pendingDelete.value = itemToDelete
            val ledgerKey = getActiveLedgerKey()
            if (itemToDelete != null && ledgerKey.isNotBlank()) {
                FirestoreSyncManager.markTransactionDeleted(ledgerKey, itemToDelete.syncId)
            }
            
            delay(UNDO_DELETE_WINDOW_MS)
            if (_pendingDelete.value?.id == id) {
                _pendingDelete.value = null
            }
        }
    }

    fun undoLastDelete() {
        // Clearing the value before launching makes a second quick tap return early instead of
        // inserting twice.
        val pending = _pendingDelete.value ?: return
        _pendingDelete.value = null
        viewModelScope.launch {
            // Only insert if a transaction with this id is not already present
            val currentList = repository.allTransactions.first()
            // Re-inserts the row with its original id and syncId only when no row with that id
            // exists yet, then pushes it so the remote side sees it again. updatedAt is left
            // unchanged.
            if (currentList.none { it.id == pending.id }) {
                repository.insert(pending)
                val ledgerKey = getActiveLedgerKey()
                if (ledgerKey.isNotBlank()) {
                    FirestoreSyncManager.pushTransaction(ledgerKey, pending)
                }
            }
        }
    }

    /**
     * Saves the budget limit for the current month in the current currency.
     */
    fun setBudgetLimit(amount: Double) {
        viewModelScope.launch {
            // Keyed by the current calendar month, not _activeMonthKey, and records the current
            // currency with the limit.
            val budgetObj = BudgetEntity(getCurrentMonthKey(), amount, _currency.value)
            repository.setBudget(budgetObj)
        }
    }

    /**
     * Signs in with an account email: persists it, starts Firestore sync and
     * uploads all local transactions.
     */
    fun loginWithGoogleAccount(email: String, displayName: String = "") {
        // The email is trimmed and lowercased so the same account always maps to one ledger key.
        // Input without "@" is ignored silently, with no callback.
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isNotBlank() && cleanEmail.contains("@")) {
            // A blank display name falls back to the part of the email before "@".
            val name = displayName.ifBlank { cleanEmail.substringBefore("@") }
            
            _userEmail.value = cleanEmail
            _userName.value = name
            _isSyncEnabled.value = true
            
            prefs.edit()
                .putString("user_email", cleanEmail)
                .putString("user_name", name)
                .putBoolean("is_sync_enabled", true)
                .apply()

            // Start Firestore sync for this account
            startFirestoreSync(cleanEmail)
            
            // Upload all local database transactions to Firestore
            viewModelScope.launch(Dispatchers.IO) {
                // Runs on the IO dispatcher, and isSyncing brackets the upload so the UI can show
                // progress.
                _isSyncing.value = true
                val currentLocal = repository.allTransactions.first()
                FirestoreSyncManager.uploadAllLocalTransactions(cleanEmail, currentLocal)
                _isSyncing.value = false
            }
        }
    }

    /**
     * Signs in with email and password via Firebase Auth when it is configured;
     * otherwise connects the email for syncing without authentication.
     */
    fun signInWithEmail(email: String, pass: String, onResult: (Boolean, String) -> Unit) {
        // Validation happens before any coroutine starts, so invalid input gets its callback on
        // the caller's thread straight away.
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
            onResult(false, "Invalid email address (မှန်ကန်သော Email ဖြစ်ရပါမည်)")
            return
        }
        if (pass.length < 6) {
            onResult(false, "Password must be at least 6 characters (စကားဝှက် အနည်းဆုံး ၆ လုံး)")
            return
        }

        viewModelScope.launch {
            // isSyncing doubles as the busy indicator during authentication and is reset before
            // either outcome is reported.
            _isSyncing.value = true
            // When Firebase Auth is configured, only a successful result connects the email; a
            // failure reports the error message or a fixed fallback.
            if (FirebaseAuthManager.isConfigured()) {
                val result = FirebaseAuthManager.signInWithEmail(cleanEmail, pass)
                _isSyncing.value = false
                result.onSuccess { user ->
                    loginWithGoogleAccount(cleanEmail, user.displayName ?: cleanEmail.substringBefore("@"))
                    onResult(true, "Signed in successfully ($cleanEmail)")
                }.onFailure { error ->
                    onResult(false, error.localizedMessage ?: "Login failed")
                }
            } else {
                // Firebase not configured: connect the email without authentication
                _isSyncing.value = false
                // Connects the email for sync with no password check at all.
                loginWithGoogleAccount(cleanEmail, cleanEmail.substringBefore("@"))
                onResult(true, "Connected with $cleanEmail (Cloud Sync)")
            }
        }
    }

    /**
     * Registers an account via Firebase Auth when it is configured, then connects
     * the email for syncing.
     */
    fun signUpWithEmail(email: String, pass: String, onResult: (Boolean, String) -> Unit) {
        // Same validation and flow as signInWithEmail, but calls the sign-up method of
        // FirebaseAuthManager.
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
            onResult(false, "Invalid email address (မှန်ကန်သော Email ဖြစ်ရပါမည်)")
            return
        }
        if (pass.length < 6) {
            onResult(false, "Password must be at least 6 characters (စကားဝှက် အနည်းဆုံး ၆ လုံး)")
            return
        }

        viewModelScope.launch {
            _isSyncing.value = true
            if (FirebaseAuthManager.isConfigured()) {
                val result = FirebaseAuthManager.signUpWithEmail(cleanEmail, pass)
                _isSyncing.value = false
                result.onSuccess { user ->
                    loginWithGoogleAccount(cleanEmail, user.displayName ?: cleanEmail.substringBefore("@"))
                    onResult(true, "Account created successfully ($cleanEmail)")
                }.onFailure { error ->
                    onResult(false, error.localizedMessage ?: "Account creation failed")
                }
            } else {
                _isSyncing.value = false
                loginWithGoogleAccount(cleanEmail, cleanEmail.substringBefore("@"))
                onResult(true, "Account registered with $cleanEmail (Cloud Sync)")
            }
        }
    }

    fun logoutAccount() {
        // The listener is stopped before the keys are cleared, so it does not keep writing for the
        // old ledger.
        FirebaseAuthManager.signOut()
        FirestoreSyncManager.stopListening()
        _userEmail.value = null
        _userName.value = null
        _isSyncEnabled.value = false
        _syncCode.value = ""

        // The sync code is removed along with the account, so after a restart init finds neither
        // key and starts no sync.
        prefs.edit()
            .remove("user_email")
            .remove("user_name")
            .remove("sync_code")
            .putBoolean("is_sync_enabled", false)
            .apply()
    }

    /**
     * Enables syncing through a shared ledger code.
     */
    fun enableSharedLedger(code: String) {
        // Trimming and uppercasing make codes that differ only in case or spacing refer to the
        // same ledger; a blank code does nothing.
        val cleanCode = code.trim().uppercase()
        if (cleanCode.isBlank()) return

        _syncCode.value = cleanCode
        _isSyncEnabled.value = true
        prefs.edit()
            .putString("sync_code", cleanCode)
            .putBoolean("is_sync_enabled", true)
            .apply()

        startFirestoreSync(cleanCode)
        
        // Upload local database instantly
        viewModelScope.launch(Dispatchers.IO) {
            _isSyncing.value = true
            val localTxns = repository.allTransactions.first()
            FirestoreSyncManager.uploadAllLocalTransactions(cleanCode, localTxns)
            _isSyncing.value = false
        }
    }

    fun disableSharedLedger() {
        // Stops the listener and clears the code and flag, but leaves any signed-in email in
        // place.
        FirestoreSyncManager.stopListening()
        _syncCode.value = ""
        _isSyncEnabled.value = false
        prefs.edit()
            .remove("sync_code")
            .putBoolean("is_sync_enabled", false)
            .apply()
    }

    /**
     * Triggers a manual cloud sync for the active ledger
     */
    fun syncNow() {
        // Does nothing when there is no ledger key.
        val ledgerKey = getActiveLedgerKey()
        if (ledgerKey.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            _isSyncing.value = true
            // Uploads a snapshot of all local rows first and then restarts the listener for the
            // same key.
            val allLocal = repository.allTransactions.first()
            // 1. Push local rows to Firestore
            FirestoreSyncManager.uploadAllLocalTransactions(ledgerKey, allLocal)
            // 2. Restart the Firestore sync for this ledger
            startFirestoreSync(ledgerKey)
            _isSyncing.value = false
        }
    }

    fun exportBackupFile(context: Context) {
        viewModelScope.launch {
            val allTx = repository.allTransactions.first()
            val budget = currentBudget.value // Can be null
            // When no file URI comes back, nothing is shared.
            val uri = BackupRestoreManager.createBackupFile(context, allTx, budget, _currency.value)
            if (uri != null) {
                BackupRestoreManager.shareBackupFile(context, uri, allTx.size)
            }
        }
    }

    /**
     * A suspend function, so the caller must provide the coroutine; it serialises the same data
     * that exportBackupFile writes.
     */
    suspend fun getBackupJsonString(): String {
        val allTx = repository.allTransactions.first()
        val budget = currentBudget.value // Can be null
        return BackupRestoreManager.createBackupJson(allTx, budget, _currency.value)
    }

    fun importBackupFromUri(context: Context, uri: Uri, replaceAll: Boolean = false, onResult: (ImportSummary) -> Unit) {
        // Hands off to the five-argument importBackupFromUri overload, passing this view model so
        // it can reach processImportJson.
        viewModelScope.launch(Dispatchers.IO) {
            // Read the backup document and import its JSON content
            // onResult runs on the IO dispatcher, not the main thread.
            importBackupFromUri(context, uri, onResult, this@TrackerViewModel, replaceAll)
        }
    }

    fun importBackupFromJsonString(jsonString: String, replaceAll: Boolean = false, onResult: (ImportSummary) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // Both the import and onResult run on the IO dispatcher, so callers must switch
            // threads before touching the UI.
            val summary = processImportJson(jsonString, replaceAll)
            onResult(summary)
        }
    }

    // Imports a JSON backup, either replacing all stored data or merging the backup into what is already stored.
    suspend fun processImportJson(jsonString: String, replaceAll: Boolean): ImportSummary {
        // Unparseable JSON returns a failed summary with a message in the current language and
        // leaves the data unchanged.
        val backupData = BackupRestoreManager.parseBackupJson(jsonString)
        if (backupData == null) {
            val msg = if (_language.value == AppLanguage.MYANMAR) "ဖိုင်ပုံစံ မမှန်ကန်ပါ (Invalid backup JSON)" else "Invalid backup file format"
            return ImportSummary(false, 0, 0, 0, msg)
        }
        try {
            if (replaceAll) {
                // Replace mode deletes everything before inserting, so the summary reports the
                // backup size both as total and as inserted, with 0 updated.
                repository.deleteAll()
                repository.insertAll(backupData.transactions)
                backupData.budget?.let { repository.setBudget(it) }
                return ImportSummary(true, backupData.transactions.size, backupData.transactions.size, 0)
            } else {
                var insertedCount = 0
                var updatedCount = 0
                val localTransactions = repository.allTransactions.first()
                // associateBy keeps the last local row for any syncId that appears more than once.
                val localMap = localTransactions.associateBy { it.syncId }
                // Merge rule: a missing syncId is inserted; a present one is updated only when the
                // backup's updatedAt is larger (for example 200 over 100), with the local id kept;
                // otherwise it is skipped and not counted.
                for (imported in backupData.transactions) {
                    val local = localMap[imported.syncId]
                    if (local == null) {
                        // Brand new record → insert
                        repository.insert(imported)
                        insertedCount++
                    } else if (imported.updatedAt > local.updatedAt) {
                        // Import is newer → update local row
                        repository.update(imported.copy(id = local.id))
                        updatedCount++
                    }
                    // else: local is newer or equal → skip
                }
                // A budget in the backup overwrites the stored budget for its month in both modes.
                backupData.budget?.let { repository.setBudget(it) }
                return ImportSummary(true, backupData.transactions.size, insertedCount, updatedCount)
            }
        } catch (e: Exception) {
            // Any exception gives a failed summary, and its message may be null.
            return ImportSummary(false, 0, 0, 0, e.message)
        }
    }

    fun startNewMonth(newMonthKey: String, openingBalance: Double, exportOldMonthExcel: Boolean, context: Context?) {
        viewModelScope.launch {
            // The month being closed is the active month, and its label is built from its parsed
            // year and month.
            val oldMonthKey = _activeMonthKey.value
            val oldParts = oldMonthKey.split("-")
            val oldY = oldParts.getOrNull(0)?.toIntOrNull() ?: 2026
            val oldM = oldParts.getOrNull(1)?.toIntOrNull() ?: 1
            val oldMonthLabel = formatMonthMm(oldY, oldM)

            // 1. If exportOldMonthExcel is true, generate report & trigger share intent
            if (exportOldMonthExcel && context != null) {
                // exportMonthStatement starts its own coroutine, so the rollover continues without
                // waiting for the report.
                exportMonthStatement(context, oldMonthKey)
            }

            // 2. Add Income entry of openingBalance to the new month's start
            // Select the calendar parts from newMonthKey "YYYY-MM"
            val parts = newMonthKey.split("-")
            val newY = parts.getOrNull(0)?.toIntOrNull() ?: 2026
            val newM = parts.getOrNull(1)?.toIntOrNull() ?: 1
            val cal = Calendar.getInstance()
            cal.set(Calendar.YEAR, newY)
            // Calendar months are zero-based, so month 3 of the key is set as 2.
            cal.set(Calendar.MONTH, newM - 1)
            cal.set(Calendar.DAY_OF_MONTH, 1)
            // The opening balance is dated 08:00 on the first day of the new month, so it falls
            // inside that month's filter.
            cal.set(Calendar.HOUR_OF_DAY, 8) // 8 AM on the 1st day of the new month
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            val openingTimestamp = cal.timeInMillis

            val lang = _language.value
            val noteText = if (lang == AppLanguage.MYANMAR) {
                "အဖွင့် လက်ကျန်ငွေ ($oldMonthLabel မှ)"
            } else {
                "Opening Balance (from $oldMonthLabel)"
            }

            // addTransaction launches its own coroutine, so the insert and push finish after the
            // month state below has already changed. The opening balance always goes into the cash
            // wallet.
            addTransaction(
                type = TransactionType.INCOME,
                amount = openingBalance,
                categoryId = "opening_balance",
                note = noteText,
                paymentMethod = "cash",
                timestamp = openingTimestamp
            )

            // 3. Set active month & save to prefs
            _activeMonthKey.value = newMonthKey
            // Selecting the new month makes uiState show it straight away, overriding the period
            // filter.
            _selectedMonthKey.value = newMonthKey
            prefs.edit().putString("active_month_key", newMonthKey).apply()
        }
    }

    fun exportMonthStatement(context: Context, monthKey: String?) {
        viewModelScope.launch {
            val allTx = repository.allTransactions.first()

            // If monthKey is null, use all history transactions
            val txsToExport = if (monthKey != null) {
                // A null month key exports the full history under a fixed label.
                allTx.filter { getMonthKey(it.timestamp) == monthKey }
            } else {
                allTx
            }

            val label = if (monthKey != null) {
                val parts = monthKey.split("-")
                val y = parts.getOrNull(0)?.toIntOrNull() ?: 2026
                val m = parts.getOrNull(1)?.toIntOrNull() ?: 1
                formatMonthMm(y, m)
            } else {
                "All_Transactions"
            }

            // Calculate summaries; transfer fees count as expense
            val inc = txsToExport.filter { it.type == "INCOME" }.sumOf { it.amount }
            // Transfer fees count as expense and transfer amounts are left out. For example,
            // income 100,000, expense 30,000 and fees of 500 give a net of 69,500.
            val exp = txsToExport.filter { it.type == "EXPENSE" }.sumOf { it.amount } +
                      txsToExport.filter { it.type == "TRANSFER" }.sumOf { it.transferFee }
            val net = inc - exp

            // Generate report file
            val fileUri = ReportExporter.createMonthlyReportFile(
                context = context,
                monthLabel = label,
                transactions = txsToExport,
                totalIncome = inc,
                totalExpense = exp,
                netBalance = net,
                currency = _currency.value
            )

            // Generate text caption
            val textCaption = ReportExporter.generateTextStatement(
                monthLabel = label,
                transactions = txsToExport,
                totalIncome = inc,
                totalExpense = exp,
                netBalance = net,
                currency = _currency.value,
                language = _language.value
            )

            // Share the report
            ReportExporter.shareReport(
                context = context,
                fileUri = fileUri,
                textSummary = textCaption,
                subject = "Money Tracker - $label Statement"
            )
        }
    }

    fun changePassword(newPass: String, onResult: (Boolean, String) -> Unit) {
        // The length check happens locally before any network call, with the message in the
        // current language.
        if (newPass.length < 6) {
            val msg = if (_language.value == AppLanguage.MYANMAR) {
                "စကားဝှက် အနည်းဆုံး ၆ လုံး ဖြစ်ရပါမည်"
            } else {
                "Password must be at least 6 characters"
            }
            onResult(false, msg)
            return
        }
        viewModelScope.launch {
            // Passes the work to the three-argument changePassword overload together with this
            // view model.
            changePassword(newPass, onResult, this@TrackerViewModel)
        }
    }

    fun exportCurrentPeriodStatement(context: Context) {
        viewModelScope.launch {
            // Takes a snapshot of uiState, whose transactions are already filtered by wallet,
            // type, category and search, and whose totals follow the wallet selection. If nothing
            // has collected uiState yet, this is the empty initial state.
            val state = uiState.value
            val periodLabel = when (state.selectedPeriod) {
                TimePeriodFilter.ALL -> "All_Time"
                TimePeriodFilter.TODAY -> "Today"
                TimePeriodFilter.THIS_WEEK -> "This_Week"
                // The label depends on the period alone; THIS_MONTH uses today's year and month.
                TimePeriodFilter.THIS_MONTH -> SimpleDateFormat("yyyy_MM", Locale.US).format(Date())
            }

            // Generate report file
            val fileUri = ReportExporter.createMonthlyReportFile(
                context = context,
                monthLabel = periodLabel,
                transactions = state.transactions,
                totalIncome = state.totalIncome,
                totalExpense = state.totalExpense,
                netBalance = state.netBalance,
                currency = state.currency
            )

            // Generate text caption
            val textCaption = ReportExporter.generateTextStatement(
                monthLabel = periodLabel,
                transactions = state.transactions,
                totalIncome = state.totalIncome,
                totalExpense = state.totalExpense,
                netBalance = state.netBalance,
                currency = state.currency,
                language = state.language
            )

            // Share the report
            ReportExporter.shareReport(
                context = context,
                fileUri = fileUri,
                textSummary = textCaption,
                subject = "Money Tracker - $periodLabel Statement"
            )
        }
    }

    fun clearAllData() {
        viewModelScope.launch {
            // Removes every stored row through the repository in a background coroutine.
            repository.deleteAll()
        }
    }

    /**
     * Each period sets only a lower bound, so rows with future timestamps are included. ALL
     * returns the same list unchanged.
     */
    private fun filterByPeriod(list: List<TransactionEntity>, period: TimePeriodFilter): List<TransactionEntity> {
        val calendar = Calendar.getInstance()
        return when (period) {
            TimePeriodFilter.ALL -> list
            TimePeriodFilter.TODAY -> {
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val startOfDay = calendar.timeInMillis
                list.filter { it.timestamp >= startOfDay }
            }
            TimePeriodFilter.THIS_WEEK -> {
                // The week starts on the default locale's first day of the week; on a Wednesday
                // with weeks starting on Sunday, the bound is Sunday at 00:00.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val startOfWeek = calendar.timeInMillis
                list.filter { it.timestamp >= startOfWeek }
            }
            TimePeriodFilter.THIS_MONTH -> {
                // The bound is 00:00:00.000 on day 1 of the current month in the default time
                // zone.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val startOfMonth = calendar.timeInMillis
                list.filter { it.timestamp >= startOfMonth }
            }
        }
    }

    fun getCategorySummaries(
        type: TransactionType,
        period: TimePeriodFilter
    ): List<CategorySummary> {
        // Starts from uiState's already filtered transactions and then applies the given period
        // and type on top.
        val filtered = filterByPeriod(uiState.value.transactions, period).filter { it.type == type.name }
        val totalAmount = filtered.sumOf { it.amount }
        // A zero or negative total returns an empty list, which also avoids dividing by zero
        // below.
        if (totalAmount <= 0.0) return emptyList()

        val groupedList = filtered.groupBy { it.categoryId }
        val allCategories = if (type == TransactionType.EXPENSE) CategoriesData.expenseCategories else CategoriesData.incomeCategories

        return groupedList.map { (catId, transactions) ->
            // Categories not in the built-in list fall back to the names stored on the transaction
            val catItem = allCategories.find { it.id == catId } ?: CategoryItem(
                id = catId,
                nameEn = transactions.firstOrNull()?.categoryNameEn ?: "Other",
                nameMm = transactions.firstOrNull()?.categoryNameMm ?: "\u1021\u1001\u103c\u102c\u1038",
                type = type,
                colorHex = 0xFF78909C,
                iconKey = "more_horiz"
            )
            val amt = transactions.sumOf { it.amount }
            // Each category's share of the total. For example, 30,000 out of 120,000 gives 25.0,
            // and the list is sorted by amount, largest first.
            val pct = ((amt / totalAmount) * 100.0).toFloat()
            CategorySummary(
                category = catItem,
                amount = amt,
                percentage = pct,
                transactionCount = transactions.size
            )
        }.sortedByDescending { it.amount }
    }

    // Formatting helpers
    fun formatMoney(amount: Double): String {
        // US grouping uses commas, and with no fraction digits the value is rounded, so 1234567.6
        // becomes "1,234,568".
        val nf = NumberFormat.getNumberInstance(Locale.US)
        // Whole numbers only
        nf.maximumFractionDigits = 0
        val formatted = nf.format(amount)
        
        // The four listed codes get a leading symbol; MMK gets a suffix that depends on the
        // language; any other code is appended after the number.
        return when (_currency.value) {
            "USD" -> "$$formatted"
            "EUR" -> "\u20ac$formatted"
            "THB" -> "\u0e3f$formatted"
            "SGD" -> "S$$formatted"
            "MMK" -> if (_language.value == AppLanguage.MYANMAR) "$formatted \u1000\u103b\u1015\u103a" else "$formatted MMK"
            else -> "$formatted ${_currency.value}"
        }
    }

    fun formatDate(timestamp: Long): String {
        // A fresh Locale.US formatter on each call gives 12-hour time with AM/PM and avoids
        // sharing a SimpleDateFormat across threads.
        val sdf = SimpleDateFormat("dd MMM yyyy (hh:mm a)", Locale.US)
        return sdf.format(Date(timestamp))
    }

    fun formatDateOnly(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.US)
        return sdf.format(Date(timestamp))
    }

    /**
     * The language, currency and sync fields carried into uiState as one value.
     */
    internal data class AppParams(
        val language: AppLanguage,
        val currency: String,
        val syncCode: String,
        val isSyncEnabled: Boolean,
        val isSyncing: Boolean,
        val syncStatus: SyncStatus,
        val syncMessage: String?,
        val lastSyncTimestamp: Long,
        val userEmail: String?,
        val userName: String?
    )

    /**
     * Snapshot of all six filter inputs, rebuilt whenever any of them changes.
     */
    internal data class FilterParams(
        val wallet: WalletType,
        val period: TimePeriodFilter,
        val selectedMonthKey: String?,
        val typeFilter: TransactionType?,
        val categoryFilter: String?,
        val search: String
    )

    /**
     * Intermediate bundle from the five-flow combine, later copied field by field into AppParams.
     */
    internal data class SyncParams(
        val syncCode: String,
        val isSyncEnabled: Boolean,
        val isSyncing: Boolean,
        val syncStatus: SyncStatus,
        val syncMessage: String?,
        val lastSyncTimestamp: Long,
        val userEmail: String?,
        val userName: String?
    )
}
