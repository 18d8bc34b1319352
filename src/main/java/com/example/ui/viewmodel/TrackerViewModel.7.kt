package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.export.BackupRestoreManager
import com.example.data.export.ImportSummary
import com.example.data.model.AppLanguage
import com.example.data.repository.TransactionRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

public class TrackerViewModel(application: Application) : AndroidViewModel(application) {
    internal val _language: MutableStateFlow<AppLanguage>
    private val repository = TransactionRepository(application)

    // Imports a JSON backup, either replacing all stored data or merging the backup into what is already stored.
    suspend fun processImportJson(jsonString: String, replaceAll: Boolean): ImportSummary {
        val backupData = BackupRestoreManager.parseBackupJson(jsonString)
        if (backupData == null) {
            val msg = if (_language.value == AppLanguage.MYANMAR) "ဖိုင်ပုံစံ မမှန်ကန်ပါ (Invalid backup JSON)" else "Invalid backup file format"
            return ImportSummary(false, 0, 0, 0, msg)
        }
        try {
            if (replaceAll) {
                repository.deleteAll()
                repository.insertAll(backupData.transactions)
                backupData.budget?.let { repository.setBudget(it) }
                // The table was emptied first, so every backup record counts as inserted and none
                // as updated.
                return ImportSummary(true, backupData.transactions.size, backupData.transactions.size, 0)
            } else {
                var insertedCount = 0
                var updatedCount = 0
                // first() reads a single snapshot of the stored transactions, so rows inserted
                // during this loop are not in localMap.
                val localTransactions = repository.getAllTransactions().first()
                val localMap = localTransactions.associateBy { it.syncId }
                for (imported in backupData.transactions) {
                    val local = localMap[imported.syncId]
                    // Records are matched by syncId, not id; an update keeps the local row's id so
                    // it overwrites that existing row.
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
                backupData.budget?.let { repository.setBudget(it) }
                // Total counts skipped records too: 10 in backup, 4 inserted, 3 updated means 3
                // skipped.
                return ImportSummary(true, backupData.transactions.size, insertedCount, updatedCount)
            }
        } catch (e: Exception) {
            // Any failure returns zero counts with the exception message.
            return ImportSummary(false, 0, 0, 0, e.message)
        }
    }
}
