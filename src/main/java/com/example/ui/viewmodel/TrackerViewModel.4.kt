package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.CategoriesData
import com.example.data.model.TransactionType
import com.example.data.model.TransferDirection
import com.example.data.repository.TransactionRepository
import com.example.data.sync.FirestoreSyncManager
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TrackerViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: TransactionRepository

    private val _language = MutableStateFlow(loadLanguage())

    private val _currency = MutableStateFlow("MMK")

    // Last deleted transaction, kept briefly so the deletion can be undone
    private val _pendingDelete = MutableStateFlow<TransactionEntity?>(null)
    val pendingDelete: StateFlow<TransactionEntity?> = _pendingDelete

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
        // An unknown categoryId falls back to the "Other" names.
        val category = CategoriesData.getCategory(categoryId)
        updateTransaction(
            TransactionEntity(
                id = id,
                syncId = syncId.ifBlank { UUID.randomUUID().toString() },
                type = type.name,
                amount = amount,
                category = categoryId,
                categoryNameEn = category?.nameEn ?: "Other",
                categoryNameMm = category?.nameMm ?: "အခြား",
                note = note.trim(),
                paymentMethod = paymentMethod,
                currency = _currency.value,
                timestamp = timestamp,
                createdAt = System.currentTimeMillis()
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
        // A blank note is replaced by a direction label in the current app language.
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
                category = "transfer",
                categoryNameEn = "Wallet Transfer / Exchange",
                categoryNameMm = "ပိုက်ဆံအိတ် ငွေလွှဲ / လဲလှယ်ခြင်း",
                note = localizedNote,
                paymentMethod = fromWallet,
                toPaymentMethod = toWallet,
                transferFee = fee,
                currency = _currency.value,
                timestamp = timestamp,
                createdAt = System.currentTimeMillis()
            )
        )
    }

    private suspend fun purgeDemoData() {
        val currentList = repository.allTransactions.first()
        // Demo rows are recognised only by the "DEMO_" syncId prefix.
        val demoTransactions = currentList.filter { it.syncId.startsWith("DEMO_") }
        if (demoTransactions.isEmpty()) return
        val firebaseKey = getActiveLedgerKey()
        demoTransactions.forEach { transaction ->
            repository.delete(transaction)
            // Without a ledger key the rows are deleted locally only.
            if (!firebaseKey.isNullOrBlank()) {
                FirestoreSyncManager.markTransactionDeleted(firebaseKey, transaction.syncId)
            }
        }
    }

    fun deleteTransaction(transaction: TransactionEntity) {
        viewModelScope.launch {
            // Keep the deleted transaction so it can be restored by undo
            repository.delete(transaction)
            _pendingDelete.value = transaction
            val firebaseKey = getActiveLedgerKey()
            if (!firebaseKey.isNullOrBlank()) {
                FirestoreSyncManager.markTransactionDeleted(firebaseKey, transaction.syncId)
            }
            
            // Clear pending delete after 8 seconds
            kotlinx.coroutines.delay(8000L)
            // Compare ids so this timer clears only its own deletion; a later delete within the 8
            // seconds replaced the pending item and keeps its own undo window.
            if (_pendingDelete.value?.id == transaction.id) {
                _pendingDelete.value = null
            }
        }
    }

    fun deleteTransactionById(id: Long) {
        viewModelScope.launch {
            // We need to fetch it from list to backup it
            val currentList = repository.allTransactions.first()
            val itemToDelete = currentList.find { it.id == id }
            repository.deleteById(id)
            _pendingDelete.value = itemToDelete
            val firebaseKey = getActiveLedgerKey()
            if (itemToDelete != null && !firebaseKey.isNullOrBlank()) {
                FirestoreSyncManager.markTransactionDeleted(firebaseKey, itemToDelete.syncId)
            }
            
            kotlinx.coroutines.delay(8000L)
            // Same id check as in deleteTransaction, so an older timer never clears a newer
            // pending deletion.
            if (_pendingDelete.value?.id == id) {
                _pendingDelete.value = null
            }
        }
    }

    fun undoLastDelete() {
        val pending = _pendingDelete.value ?: return
        // Cleared before launching, so a second undo tap returns early and the running 8-second
        // timer finds nothing left to clear.
        _pendingDelete.value = null
        viewModelScope.launch {
            // Only insert if a transaction with this id is not already present
            val currentList = repository.allTransactions.first()
            // Skips the insert when a row with this id already exists, so undo never duplicates a
            // row.
            if (currentList.none { it.id == pending.id }) {
                repository.insert(pending)
                val firebaseKey = getActiveLedgerKey()
                if (!firebaseKey.isNullOrBlank()) {
                    // The remote copy was marked deleted when the row was removed, so the restored
                    // row is pushed again.
                    FirestoreSyncManager.pushTransaction(firebaseKey, pending)
                }
            }
        }
    }
}
