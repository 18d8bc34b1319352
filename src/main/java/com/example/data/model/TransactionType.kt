/*
 * Names the three kinds of transaction: expense, income and transfer.
 */
package com.example.data.model

enum class TransactionType {
    EXPENSE,
    INCOME,
    TRANSFER
}
