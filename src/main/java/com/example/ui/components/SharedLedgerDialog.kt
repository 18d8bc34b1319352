/*
 * Shows a dialog with two modes, chosen by whether sync is on and the caller's code is non-blank.
 * In the first mode the user types a sync code or generates one, then connects. In the second mode
 * the user sees the active code and can copy it, share it, sync now or disconnect. The only state
 * held here is the draft code in `inputCode`; enabling, disabling and syncing happen through the
 * caller's callbacks. Every text picks Myanmar wording when `language` is `MYANMAR` and English
 * for any other value.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AppLanguage
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.ExpenseRose
import com.example.ui.theme.IncomeEmerald
import com.example.ui.theme.Slate100
import com.example.ui.theme.Slate700
import com.example.ui.theme.Slate900
import java.security.SecureRandom

/**
 * Renders the dialog from caller-owned state (`currentSyncCode`, `isSyncEnabled`, `isSyncing`) and
 * reports user choices through the four callbacks. It never changes those inputs itself, so a mode
 * switch only appears after the caller recomposes it with new values.
 */
@Composable
fun SharedLedgerDialog(
    language: AppLanguage,
    currentSyncCode: String,
    isSyncEnabled: Boolean,
    isSyncing: Boolean,
    onDismiss: () -> Unit,
    onEnableSync: (String) -> Unit,
    onDisableSync: () -> Unit,
    onSyncNow: () -> Unit
) {
    // The context is read once during composition because the click lambdas below need it for the
    // clipboard, toasts and `startActivity`, and `LocalContext` can only be read in composable
    // scope.
    val context = LocalContext.current
    // `remember` has no key, so `currentSyncCode` seeds the draft only on first composition. Later
    // changes from the caller do not overwrite what the user has typed or generated while the
    // dialog stays composed.
    var inputCode by remember { mutableStateOf(currentSyncCode) }
    
    // Tapping outside or pressing back goes through `onDismissRequest` to the same `onDismiss`
    // that Cancel and Done use.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Devices,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = CobaltPrimary
                )
                Text(
                    text = if (language == AppLanguage.MYANMAR) "ဖုန်းနှစ်လုံး စာရင်းတူတူသုံးရန်" else "Multi-Device Shared Ledger",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (language == AppLanguage.MYANMAR) {
                        "ဖုန်းနှစ်လုံးစလုံးတွင် တူညီသော Sync Code ကို ထည့်သွင်းထားပါက စာရင်းတစ်ခုတည်းကို ဖုန်းနှစ်လုံးစလုံးမှ တပြိုင်နက် ထည့်သွင်းစီမံနိုင်ပါမည်။"
                    } else {
                        "Enter the same Sync Code on both phones to share and manage the exact same ledger in real time."
                    },
                    color = Slate700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )

                // Both conditions must hold. If sync is flagged on but the code is blank, the
                // entry form is shown instead. `confirmButton` repeats this exact test, so the
                // body and the confirm button always describe the same mode.
                if (isSyncEnabled && currentSyncCode.isNotBlank()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = IncomeEmerald.copy(alpha = 0.12f)
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Icon(
                                    imageVector = Icons.Default.CloudDone,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = IncomeEmerald
                                )
                                Text(
                                    text = if (language == AppLanguage.MYANMAR) "Cloud ချိတ်ဆက်ထားသည်" else "Cloud Sync Connected",
                                    color = IncomeEmerald,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // Shows the caller's `currentSyncCode`, not the local draft, so
                                // the text matches the code actually in use.
                                Text(
                                    text = currentSyncCode,
                                    color = Slate900,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                                    // Puts the code on the clipboard as plain text labelled "Sync
                                    // Code", then confirms with a short toast in the chosen
                                    // language.
                                    IconButton(
                                        onClick = {
                                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                            val clip = ClipData.newPlainText("Sync Code", currentSyncCode)
                                            clipboard.setPrimaryClip(clip)
                                            Toast.makeText(context, if (language == AppLanguage.MYANMAR) "Sync Code ကူးယူပြီးပါပြီ" else "Sync Code copied", Toast.LENGTH_SHORT).show()
                                        },
                                        modifier = Modifier.testTag("btn_copy_sync_code")
                                    ) {
                                        Icon(Icons.Default.ContentCopy, contentDescription = null)
                                    }
                                    // Builds an `ACTION_SEND` plain-text intent whose message
                                    // embeds the code, and wraps it in a chooser so the user picks
                                    // the target app each time. The chooser title stays in English
                                    // for both languages.
                                    IconButton(
                                        onClick = {
                                            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                                type = "text/plain"
                                                val text = if (language == AppLanguage.MYANMAR) {
                                                    "Money Tracker တွင် စာရင်းအတူတူထည့်သွင်းရန် Sync Code: $currentSyncCode"
                                                } else {
                                                    "Join Money Tracker shared ledger with Sync Code: $currentSyncCode"
                                                }
                                                putExtra(Intent.EXTRA_TEXT, text)
                                            }
                                            context.startActivity(Intent.createChooser(shareIntent, "Share Sync Code"))
                                        },
                                        modifier = Modifier.testTag("btn_share_sync_code")
                                    ) {
                                        Icon(Icons.Default.Share, contentDescription = null)
                                    }
                                }
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // While `isSyncing` is true the button is disabled, so `onSyncNow` cannot
                        // be fired again until the caller reports the sync has finished.
                        OutlinedButton(
                            onClick = onSyncNow,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("btn_sync_now"),
                            enabled = !isSyncing
                        ) {
                            // During a sync the spinner replaces both the refresh icon and the
                            // label, keeping the button's content small while it is disabled.
                            if (isSyncing) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                Text(if (language == AppLanguage.MYANMAR) "မွမ်းမံမည်" else "Sync Now", fontSize = 12.sp)
                            }
                        }
                        // The dialog is not dismissed here. It stays open and turns into the entry
                        // form once the caller sets `isSyncEnabled` to false. The draft field then
                        // shows whatever `inputCode` held, which in this mode is still the value
                        // captured when the dialog was first composed.
                        OutlinedButton(
                            onClick = {
                                onDisableSync()
                                Toast.makeText(context, if (language == AppLanguage.MYANMAR) "ချိတ်ဆက်မှု ရပ်ဆိုင်းလိုက်ပါပြီ" else "Sync disconnected", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("btn_disconnect_sync"),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = ExpenseRose)
                        ) {
                            Icon(imageVector = Icons.Default.CloudOff, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text(if (language == AppLanguage.MYANMAR) "ချိတ်ဆက်မှုရပ်မည်" else "Disconnect", fontSize = 12.sp)
                        }
                    }
                } else {
                    // Every edit is normalised by uppercasing and turning plain spaces into
                    // hyphens. For example, "sync ab12" becomes "SYNC-AB12", and a leading space
                    // in " ab" gives "-AB". Tabs and other whitespace are left as typed.
                    OutlinedTextField(
                        value = inputCode,
                        onValueChange = { 
                            inputCode = it.uppercase().replace(" ", "-") 
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("input_sync_code"),
                        label = {
                            Text(if (language == AppLanguage.MYANMAR) "Sync Code ရိုက်ထည့်ပါ" else "Enter Sync Code")
                        },
                        placeholder = {
                            Text("SYNC-XXXXXX")
                        },
                        singleLine = true
                    )

                    Button(
                        onClick = {
                            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                            val random = SecureRandom()
                            val suffix = (1..6).map { chars[random.nextInt(chars.length)] }.joinToString("")
                            inputCode = "SYNC-$suffix"
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("btn_generate_code"),
                        colors = ButtonDefaults.buttonColors(containerColor = Slate100, contentColor = CobaltPrimary)
                    ) {
                        Icon(imageVector = Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (language == AppLanguage.MYANMAR) "Sync Code အသစ် အလိုအလျောက် ထုတ်ယူမည်" else "Generate New Sync Code",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (isSyncEnabled && currentSyncCode.isNotBlank()) {
                // In connected mode Done only calls `onDismiss`. Done and Cancel therefore behave
                // the same here.
                Button(
                    onClick = onDismiss,
                    colors = ButtonDefaults.buttonColors(containerColor = CobaltPrimary)
                ) {
                    Text(if (language == AppLanguage.MYANMAR) "ပိတ်မည်" else "Done")
                }
            } else {
                // The only check is `isNotBlank`, so an empty draft shows a prompt toast and the
                // dialog stays open. Any other draft, including one that does not follow the
                // placeholder pattern, is passed to `onEnableSync` unchanged.
                Button(
                    onClick = {
                        if (inputCode.isNotBlank()) {
                            // `onEnableSync` returns nothing, so the "connected" toast that
                            // follows is shown right after the call without waiting for any
                            // outcome. The dialog is then closed.
                            onEnableSync(inputCode)
                            Toast.makeText(context, if (language == AppLanguage.MYANMAR) "စာရင်း ချိတ်ဆက်ပြီးပါပြီ" else "Ledger connected", Toast.LENGTH_SHORT).show()
                            onDismiss()
                        } else {
                            // This is the only path where Connect leaves the dialog open. The
                            // draft stays as typed so the user can fill it in.
                            Toast.makeText(context, if (language == AppLanguage.MYANMAR) "Sync Code ရိုက်ထည့်ပါ" else "Please enter a Sync Code", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.testTag("btn_confirm_connect_sync"),
                    colors = ButtonDefaults.buttonColors(containerColor = CobaltPrimary)
                ) {
                    Text(if (language == AppLanguage.MYANMAR) "ချိတ်ဆက်မည်" else "Connect")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel appears in both modes and only calls `onDismiss`. In entry mode it drops
                // the draft without calling `onEnableSync`.
                Text(if (language == AppLanguage.MYANMAR) "မလုပ်တော့ပါ" else "Cancel")
            }
        }
    )
}
