package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.export.BackupRestoreManager
import com.example.data.export.ImportSummary
import com.example.data.local.BudgetEntity
import com.example.data.repository.TransactionRepository
import com.example.data.sync.FirestoreSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TrackerViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: TransactionRepository
    val currentBudget: StateFlow<BudgetEntity?>

    private val _currency = MutableStateFlow("₹")

    private val _isSyncing = MutableStateFlow(false)

    /**
     * Triggers a manual cloud sync for the active ledger
     */
    fun syncNow() {
        val ledgerKey = getActiveLedgerKey()
        // Without an active ledger there is nothing to sync, so the flag is never raised.
        if (ledgerKey.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            _isSyncing.value = true
            // first() takes one snapshot of the current rows, so rows added during the upload are
            // not pushed in this pass.
            val allLocal = repository.getAllTransactions().first()
            // 1. Push local rows to Firestore
            FirestoreSyncManager.uploadAllLocalTransactions(ledgerKey, allLocal)
            // 2. Restart the Firestore sync for this ledger
            startFirestoreSync(ledgerKey)
            _isSyncing.value = false
        }
    }

    fun exportBackupFile(context: android.content.Context) {
        viewModelScope.launch {
            val allTx = repository.getAllTransactions().first()
            val budget = currentBudget.value // Can be null
            val uri = BackupRestoreManager.createBackupFile(context, allTx, budget, _currency.value)
            // A null URI means no file was created, so nothing is shared.
            if (uri != null) {
                BackupRestoreManager.shareBackupFile(context, uri, allTx.size)
            }
        }
    }

    /**
     * Builds the same JSON as the file export, without writing or sharing a file.
     */
    suspend fun getBackupJsonString(): String {
        val allTx = repository.getAllTransactions().first()
        val budget = currentBudget.value // Can be null
        return BackupRestoreManager.createBackupJson(allTx, budget, _currency.value)
    }

    fun importBackupFromUri(context: android.content.Context, uri: android.net.Uri, replaceAll: Boolean = false, onResult: (com.example.data.export.ImportSummary) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // Read the backup document and import its JSON content
            val jsonString = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            if (jsonString != null) {
                val summary = processImportJson(jsonString, replaceAll)
                // onResult runs on the IO dispatcher, not the main thread.
                onResult(summary)
            }
        }
    }

    fun importBackupFromJsonString(jsonString: String, replaceAll: Boolean = false, onResult: (com.example.data.export.ImportSummary) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val summary = processImportJson(jsonString, replaceAll)
            // The callback runs on the IO dispatcher, like the URI variant.
            onResult(summary)
        }
    }
}
