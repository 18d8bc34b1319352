/*
 * Declares the data access for the transactions and budgets tables: inserts, updates and deletes
 * of transactions by entity, id, syncId or time range, lookups by id or syncId, and one budget per
 * month. Suspend functions do one-shot work, while the Flow-returning queries are collected to
 * receive their results.
 */
package com.example.data.local

import kotlinx.coroutines.flow.Flow

/** Implemented by TransactionDao_Impl, which AppDatabase_Impl hands out. */
interface TransactionDao {
    suspend fun insertTransaction(transaction: TransactionEntity): Long

    suspend fun insertTransactions(transactions: List<TransactionEntity>)

    suspend fun insertOrUpdateBudget(budget: BudgetEntity)

    suspend fun deleteTransaction(transaction: TransactionEntity)

    suspend fun updateTransaction(transaction: TransactionEntity)

    fun getAllTransactions(): Flow<List<TransactionEntity>>

    fun getTransactionsBetween(startTime: Long, endTime: Long): Flow<List<TransactionEntity>>

    fun getTransactionsByType(type: String): Flow<List<TransactionEntity>>

    suspend fun getTransactionById(id: Long): TransactionEntity?

    suspend fun getTransactionBySyncId(syncId: String): TransactionEntity?

    fun getBudgetForMonth(monthYearKey: String): Flow<BudgetEntity?>

    suspend fun deleteTransactionById(id: Long)

    suspend fun deleteTransactionBySyncId(syncId: String)

    suspend fun deleteAllTransactions()

    suspend fun deleteTransactionsBetween(startTime: Long, endTime: Long)
}
