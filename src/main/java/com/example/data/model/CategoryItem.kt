/*
 * Describes one category: id, bilingual names, type, colour and icon key.
 */
package com.example.data.model

data class CategoryItem(
    val id: String,
    val nameEn: String,
    val nameMm: String,
    val type: TransactionType,
    val colorHex: Long,
    val iconKey: String
)
