package com.example.ui.viewmodel

import java.util.Comparator

// Orders category summaries by total amount, largest first
internal class CategorySummaryComparator : Comparator<CategorySummary> {
    override fun compare(a: CategorySummary, b: CategorySummary): Int =
        compareValues(b.amount, a.amount)
}
