/*
 * Forwards each call unchanged to a TransactionDao: reads return Flows for observing, while writes
 * and single lookups are suspend functions that must run inside a coroutine.
 */
package com.example.data.repository

import com.example.data.local.BudgetEntity
import com.example.data.local.TransactionDao
import com.example.data.local.TransactionEntity
import kotlinx.coroutines.flow.Flow

class TransactionRepository(private val dao: TransactionDao) {

    /**
     * Fetched once at construction, so all callers share this one Flow object rather than each
     * starting a new query.
     */
    val allTransactions: Flow<List<TransactionEntity>> = dao.getAllTransactions()

    fun getTransactionsBetween(startTime: Long, endTime: Long): Flow<List<TransactionEntity>> {
        return dao.getTransactionsBetween(startTime, endTime)
    }

    /**
     * May emit null, so callers must handle a month that has no budget.
     */
    fun getBudgetForMonth(monthYearKey: String): Flow<BudgetEntity?> {
        return dao.getBudgetForMonth(monthYearKey)
    }

    suspend fun insert(transaction: TransactionEntity): Long {
        return dao.insertTransaction(transaction)
    }

    suspend fun insertAll(transactions: List<TransactionEntity>) {
        dao.insertTransactions(transactions)
    }

    suspend fun update(transaction: TransactionEntity) {
        dao.updateTransaction(transaction)
    }

    suspend fun delete(transaction: TransactionEntity) {
        dao.deleteTransaction(transaction)
    }

    /**
     * Nullable, so callers must handle a syncId with no stored row.
     */
    suspend fun getBySyncId(syncId: String): TransactionEntity? {
        return dao.getTransactionBySyncId(syncId)
    }

    suspend fun deleteById(id: Long) {
        dao.deleteTransactionById(id)
    }

    suspend fun deleteBySyncId(syncId: String) {
        dao.deleteTransactionBySyncId(syncId)
    }

    suspend fun deleteAll() {
        dao.deleteAllTransactions()
    }

    /**
     * Bounds pass straight to the DAO, which decides whether the ends are inclusive, as for
     * getTransactionsBetween.
     */
    suspend fun deleteBetween(startTime: Long, endTime: Long) {
        dao.deleteTransactionsBetween(startTime, endTime)
    }

    suspend fun setBudget(budget: BudgetEntity) {
        dao.insertOrUpdateBudget(budget)
    }
}
