package com.example.data.local

/**
 * One row of the budgets table, keyed by monthYearKey ("yyyy-MM").
 */
data class BudgetEntity(
    val monthYearKey: String,
    val monthlyLimit: Double,
    val currency: String
)
