package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.BudgetEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.CategoriesData
import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.data.model.TransferDirection
import com.example.data.model.WalletType
import com.example.data.repository.TransactionRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TrackerViewModel(application: Application) : AndroidViewModel(application) {

    private fun getCurrentMonthKey(): String {
        // Locale.US keeps the digits ASCII whatever the device locale, giving a four-digit year, a
        // dash and a two-digit month.
        val sdf = SimpleDateFormat("yyyy-MM", Locale.US)
        return sdf.format(Date())
    }

    private fun startFirestoreSync(code: String) {
        com.example.data.sync.FirestoreSyncManager.startListening(
            code,
            viewModelScope,
            { entity ->
                val existing = repository.getBySyncId(entity.syncId)
                // A syncId not yet stored locally is inserted as a new row.
                if (existing == null) {
                    repository.insert(entity)
                } else {
                    // Only apply a remote change when it is newer than the local copy
                    if (entity.updatedAt > existing.updatedAt) {
                        // The local primary key is kept so the update replaces the existing row
                        // instead of targeting the remote row's id. Because the check is strictly
                        // greater, an equal updatedAt keeps the local copy.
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

    fun setSelectedMonth(monthKey: String?) {


        _selectedMonthKey.value = monthKey
    }
    private val repository: TransactionRepository

    // Filters Flows
    private val _selectedWallet = MutableStateFlow(WalletType.ALL)
    val selectedWallet: StateFlow<WalletType> = _selectedWallet

    private val _selectedPeriod = MutableStateFlow(TimePeriodFilter.ALL)
    val selectedPeriod: StateFlow<TimePeriodFilter> = _selectedPeriod

    private val _selectedTypeFilter = MutableStateFlow<TransactionType?>(null)
    val selectedTypeFilter: StateFlow<TransactionType?> = _selectedTypeFilter

    private val _selectedCategoryFilter = MutableStateFlow<String?>(null)
    val selectedCategoryFilter: StateFlow<String?> = _selectedCategoryFilter

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    private val _language: MutableStateFlow<AppLanguage>
    val language: StateFlow<AppLanguage>
    private val _currency: MutableStateFlow<String>
    val currency: StateFlow<String>

    private val _syncCode: MutableStateFlow<String>
    val syncCode: StateFlow<String?>
        val isSyncEnabled: StateFlow<Boolean>
        private val _userEmail: MutableStateFlow<String?>
        val userEmail: StateFlow<String?>
            val userName: StateFlow<String?>
                val isSyncing: StateFlow<Boolean>
                    val activeMonthKey: StateFlow<String>

                        private val _selectedMonthKey = MutableStateFlow<String?>(getCurrentMonthKey())
                        val selectedMonthKey: StateFlow<String?> = _selectedMonthKey

                        val currentBudget: StateFlow<BudgetEntity?>
                            val uiState: StateFlow<TrackerUiState>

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
}

fun toggleLanguage() {
    // Any language other than MYANMAR switches to MYANMAR.
    val next = if (_language.value == AppLanguage.MYANMAR) AppLanguage.ENGLISH else AppLanguage.MYANMAR
    _language.value = next
}

fun setCurrency(curr: String) {
    _currency.value = curr
}

/**
 * The selected month, language and currency are left as they are.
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
    val profileEmail = _userEmail.value
    if (!profileEmail.isNullOrBlank()) return profileEmail
    // This may be blank when neither an email nor a sync code is set, and callers then skip the
    // remote push.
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
    val category = CategoriesData.getCategory(categoryId)
    // An unknown categoryId still stores the given id, but with the "Other" labels in both
    // languages.
    val catNameEn = category?.nameEn ?: "Other"
    val catNameMm = category?.nameMm ?: "အခြား"

    // Each transaction gets a fresh random syncId so remote copies can be matched to local rows.
    // The updatedAt stamp feeds the newer-wins rule.
    val entity = TransactionEntity(
        syncId = java.util.UUID.randomUUID().toString(),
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
    viewModelScope.launch {
        repository.insert(entity)
        // The ledger key is read inside the coroutine, after the local write, so it reflects the
        // signed-in state at push time. A blank key means the change stays local only.
        val activeKey = getActiveLedgerKey()
        if (activeKey.isNotBlank()) {
            com.example.data.sync.FirestoreSyncManager.pushTransaction(activeKey, entity)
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
    val defaultPrefixEn = if (direction == TransferDirection.KPAY_TO_CASH) "KPay to Cash Transfer (Cash Out)" else "Cash to KPay Transfer (Cash In)"
    val defaultPrefixMm = if (direction == TransferDirection.KPAY_TO_CASH) "KPay မှ ငွေသားသို့ လဲလှယ်ခြင်း (ငွေထုတ်)" else "ငွေသားမှ KPay သို့ လဲလှယ်ခြင်း (ငွေသွင်း)"
    // A blank note becomes the direction's default text in the language active now. The stored
    // text does not change if the language is toggled later.
    val finalNote = if (note.isBlank()) {
        if (_language.value == AppLanguage.MYANMAR) defaultPrefixMm else defaultPrefixEn
    } else {
        note.trim()
    }
    val catNameEn = "Wallet Transfer / Exchange"
    val catNameMm = "ပိုက်ဆံအိတ် ငွေလွှဲ / လဲလှယ်ခြင်း"
    val entity = TransactionEntity(
        syncId = java.util.UUID.randomUUID().toString(),
        type = "TRANSFER",
        amount = amount,
        categoryId = "transfer",
        categoryNameEn = catNameEn,
        categoryNameMm = catNameMm,
        note = finalNote,
        paymentMethod = fromW,
        toWallet = toW,
        fee = fee,
        currency = _currency.value,
        timestamp = timestamp,
        updatedAt = System.currentTimeMillis()
    )
    viewModelScope.launch {
        repository.insert(entity)
        val activeKey = getActiveLedgerKey()
        if (activeKey.isNotBlank()) {
            com.example.data.sync.FirestoreSyncManager.pushTransaction(activeKey, entity)
        }
    }
}

fun updateTransaction(transaction: TransactionEntity) {
    // Stamping updatedAt with the current time lets other listeners apply this edit under the
    // newer-wins check in startFirestoreSync.
    val updatedTx = transaction.copy(updatedAt = System.currentTimeMillis())
    viewModelScope.launch {
        repository.update(updatedTx)
        val activeKey = getActiveLedgerKey()
        if (activeKey.isNotBlank()) {
            com.example.data.sync.FirestoreSyncManager.pushTransaction(activeKey, updatedTx)
        }
    }
}

}
