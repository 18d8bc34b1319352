package com.example.ui.viewmodel

import com.example.data.local.TransactionEntity
import java.util.Comparator

// Falls back to descending id when the primary comparator ties
internal class TransactionIdThenDescending<T>(
    private val primary: Comparator<T>,
) : Comparator<T> {
    /**
     * Primary ties fall back to id, higher id first. Only ties need TransactionEntity elements.
     */
    override fun compare(a: T, b: T): Int =
        primary.compare(a, b).let { if (it != 0) it else compareValues((b as TransactionEntity).id, (a as TransactionEntity).id) }
}
