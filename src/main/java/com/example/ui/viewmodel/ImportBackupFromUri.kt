/*
 * Reads backup JSON from a content Uri, passes it to the view model's processImportJson and
 * delivers the resulting ImportSummary through onResult.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.net.Uri
import com.example.data.export.BackupRestoreManager
import com.example.data.export.ImportSummary
import com.example.data.model.AppLanguage

suspend fun importBackupFromUri(
    context: Context,
    uri: Uri,
    onResult: (ImportSummary) -> Unit,
    model: TrackerViewModel,
    replaceAll: Boolean,
) {
    val jsonStr = BackupRestoreManager.readJsonFromUri(context, uri)
    // A null or blank read gives a failed summary with every count zero and a message chosen by
    // the current language, and processImportJson is never called.
    if (jsonStr.isNullOrBlank()) {
        onResult(
            ImportSummary(
                success = false,
                totalFound = 0,
                importedCount = 0,
                updatedCount = 0,
                errorMessage = if (model.language.value == AppLanguage.MYANMAR) {
                    "ဖိုင်ကို ဖတ်မရပါ (Unable to read file)"
                } else {
                    "Unable to read backup file"
                },
            ),
        )
        return
    }
    val summary = model.processImportJson(jsonStr, replaceAll = replaceAll)
    onResult(summary)
}
