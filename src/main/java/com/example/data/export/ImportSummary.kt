/*
 * Carries an import result: success flag, record counts and an optional error message.
 */
package com.example.data.export

data class ImportSummary(
    val success: Boolean,
    val totalFound: Int,
    val importedCount: Int,
    val updatedCount: Int,
    val errorMessage: String? = null
)
