/*
 * Groups one category with its total amount, share and transaction count.
 */
package com.example.ui.viewmodel

import com.example.data.model.CategoryItem

data class CategorySummary(
    val category: CategoryItem,
    val amount: Double,
    val percentage: Float,
    val transactionCount: Int
)
