/*
 * Fetches the backup JSON through the suspending callback, puts it on the system clipboard as
 * plain text, then shows a short toast in the chosen language. The clipboard changes only after
 * the fetch returns.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import com.example.data.model.AppLanguage

internal suspend fun copyBackupCode(
    onGetBackupJsonString: suspend () -> String,
    context: Context,
    language: AppLanguage
) {
    val json = onGetBackupJsonString()
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("MoneyTrackerBackup", json)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(
        context,
        if (language == AppLanguage.MYANMAR) "စာရင်း Code များကို Copy ကူးယူပြီးပါပြီ" else "Backup code copied to clipboard",
        Toast.LENGTH_SHORT
    ).show()
}
