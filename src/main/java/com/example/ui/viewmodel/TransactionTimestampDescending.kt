package com.example.ui.viewmodel

import com.example.data.local.TransactionEntity
import java.util.Comparator

/**
 * Newest first, since b is compared before a.
 */
internal class TransactionTimestampDescending : Comparator<TransactionEntity> {
    override fun compare(a: TransactionEntity, b: TransactionEntity): Int =
        compareValues(b.timestamp, a.timestamp)
}
