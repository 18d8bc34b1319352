package com.example.ui.viewmodel

import com.example.data.local.TransactionEntity
import java.util.Comparator

/**
 * Newest first, since b is compared before a. Elements must be TransactionEntity.
 */
internal class TransactionTimestampDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as TransactionEntity).timestamp, (a as TransactionEntity).timestamp)
}
