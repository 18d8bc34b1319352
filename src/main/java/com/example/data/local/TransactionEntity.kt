/*
 * Holds one recorded money movement as a flat record, storing its kind, amount, category id with
 * English and Myanmar names, payment method, optional transfer target and fee, and currency.
 */
package com.example.data.local

import java.util.UUID

/**
 * Every field has a default, so a bare constructor call gives a zero cash MMK expense; each call
 * draws a fresh random syncId and reads the clock separately for both times.
 */
data class TransactionEntity(
    val id: Long = 0,
    val syncId: String = UUID.randomUUID().toString(),
    val type: String = "EXPENSE", // "INCOME", "EXPENSE", "TRANSFER"
    val amount: Double = 0.0,
    val categoryId: String = "other",
    val categoryNameEn: String = "Other",
    val categoryNameMm: String = "အခြား",
    val note: String = "",
    val paymentMethod: String = "cash",
    val transferToWallet: String? = null, // Target wallet/bank account when transferred
    val transferFee: Double = 0.0, // Exchange or transfer fee recorded
    val currency: String = "MMK",
    val timestamp: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
