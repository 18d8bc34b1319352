package com.example.ui.viewmodel

import java.util.Comparator

// Orders category summaries by total amount, largest first
internal class CategorySummaryComparator<T> : Comparator<T> {
    /**
     * Elements must be CategorySummary, or the cast throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as CategorySummary).amount, (a as CategorySummary).amount)
}
