package com.example.ui.viewmodel

import com.example.data.local.TransactionEntity
import java.util.Comparator

// Falls back to descending id when the primary comparator ties
internal class TransactionIdThenDescending(
    private val primary: Comparator<TransactionEntity>,
) : Comparator<TransactionEntity> {
    /**
     * Primary ties fall back to id, higher id first.
     */
    override fun compare(a: TransactionEntity, b: TransactionEntity): Int =
        primary.compare(a, b).let { if (it != 0) it else compareValues(b.id, a.id) }
}
