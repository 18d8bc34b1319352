/*
 * Holds one month's key, its Mm and En labels, year and month.
 */
package com.example.data.model

data class MonthItem(
    val key: String,
    val labelMm: String,
    val labelEn: String,
    val year: Int,
    val month: Int
)
