/*
 * Shows a two-tab dialog for moving backup data between phones. The export tab hands a backup file
 * to a caller-supplied action, or copies the backup JSON string to the clipboard. The import tab
 * takes a file from the system content picker, or pasted text, and forwards it with a
 * merge-or-replace flag. All reading and writing happens in the callbacks passed in; the dialog
 * keeps only remembered UI state and reacts to the ImportSummary each import reports back. Every
 * label is chosen by comparing language with AppLanguage.MYANMAR, and any other value falls
 * through to English.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.export.ImportSummary
import com.example.data.model.AppLanguage
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.ExpenseRose
import com.example.ui.theme.IncomeEmerald
import com.example.ui.theme.Slate100
import com.example.ui.theme.Slate700
import com.example.ui.theme.Slate900
import kotlinx.coroutines.launch

/**
 * Stateless toward the data layer: the parent supplies totalRecords and the five callbacks. The
 * two import callbacks take a completion lambda instead of returning a result, so they may finish
 * synchronously or later. The dialog only clears its busy state when that lambda runs.
 * onGetBackupJsonString is the only suspend callback, so it is the only one run inside the
 * dialog's coroutine scope.
 */
@Composable
fun DataTransferDialog(
    language: AppLanguage,
    totalRecords: Int,
    onDismiss: () -> Unit,
    onExportBackupFile: (Context) -> Unit,
    onGetBackupJsonString: suspend () -> String,
    onImportBackupFromUri: (Context, Uri, Boolean, (ImportSummary) -> Unit) -> Unit,
    onImportBackupFromJsonString: (String, Boolean, (ImportSummary) -> Unit) -> Unit
) {
    // The same Context is used for toasts and the clipboard service, and is passed into
    // onExportBackupFile and onImportBackupFromUri, which receive it explicitly rather than
    // reading it themselves.
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the dialog leaves composition. If the dialog
    // closes while onGetBackupJsonString is still running, neither the clipboard write nor the
    // toast happens.
    val scope = rememberCoroutineScope()

    // Only the value 0 selects the export branch below; any other value renders the import branch.
    var selectedTab by remember { mutableIntStateOf(0) } // 0 = Export, 1 = Import
    // Both import paths read this flag when they call their callback, not when the dialog opened.
    // For the file path, that means the mode showing when the picker returns is the one sent.
    var replaceAllMode by remember { mutableStateOf(false) } // false = Merge
    // Set true just before either import callback is invoked and set false only inside that
    // callback's summary lambda. While true, it disables both import buttons and swaps the file
    // button's label for a spinner.
    var isProcessing by remember { mutableStateOf(false) }
    // Remembered at the dialog level, so pasted text survives switching between the export and
    // import tabs.
    var pasteText by remember { mutableStateOf("") }
    // Nothing in this dialog sets it back to false, so once the paste area is opened it stays open
    // until the dialog leaves composition.
    var showPasteSection by remember { mutableStateOf(false) }

    // GetContent delivers null when the user backs out of the picker. In that case nothing runs
    // and isProcessing keeps its previous value.
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // Raised before handing off so the file button is disabled and shows the spinner for
            // the whole import, even if the callback completes on another thread later.
            isProcessing = true
            // The completion lambda is the only place the busy flag is cleared. A callback that
            // never calls it leaves both import buttons disabled.
            onImportBackupFromUri(context, uri, replaceAllMode) { summary ->
                isProcessing = false
                // On success, the Myanmar message reports one combined figure while the English
                // one reports both counts. For example, importedCount 5 and updatedCount 3 gives 8
                // in Myanmar, and "Imported 5 new and updated 3" in English.
                if (summary.success) {
                    val msg = if (language == AppLanguage.MYANMAR) {
                        "အောင်မြင်ပါသည်။ စာရင်း စုစုပေါင်း ${summary.importedCount + summary.updatedCount} ခု ထည့်သွင်းပြီးပါပြီ။"
                    } else {
                        "Success! Imported ${summary.importedCount} new and updated ${summary.updatedCount} records."
                    }
                    // The toast is built from the captured context, so it still appears after
                    // onDismiss below removes the dialog.
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    // Closing happens only on success; a failed import keeps the dialog open so
                    // the user can retry or change the mode.
                    onDismiss()
                } else {
                    // A non-null errorMessage from the summary is shown as-is; only a null message
                    // falls back to the generic localized text.
                    val err = summary.errorMessage ?: if (language == AppLanguage.MYANMAR) "စာရင်းသွင်းရာတွင် အမှားဖြစ်နေပါသည်" else "Import failed"
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // The single Close action is placed in confirmButton, and dismissButton is null. Tapping
    // outside, pressing back, or tapping Close all route to the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("btn_close_data_transfer")
            ) {
                // The test tag on this button lets UI tests close the dialog without relying on
                // the localized label.
                Text(if (language == AppLanguage.MYANMAR) "ပိတ်မည်" else "Close")
            }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A 38dp circle tinted with CobaltPrimary at 12% alpha, holding a 20dp share icon
                // centered by the Box.
                Surface(
                    shape = CircleShape,
                    color = CobaltPrimary.copy(alpha = 0.12f),
                    modifier = Modifier.size(38.dp)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Default.Share,
                            contentDescription = null,
                            tint = CobaltPrimary,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
                // Two stacked lines: a bold 17sp heading and an 11sp subtitle in the theme's
                // onSurfaceVariant color.
                Column {
                    Text(
                        text = if (language == AppLanguage.MYANMAR) "ဖုန်းအချင်းချင်း စာရင်းလွှဲပြောင်းခြင်း" else "Phone-to-Phone Data Transfer",
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp
                    )
                    Text(
                        text = if (language == AppLanguage.MYANMAR) "ဖုန်းဟောင်းမှ ဖုန်းသစ်သို့ ၁ မိနစ်အတွင်း ကူးယူနိုင်ပါသည်" else "Transfer complete history between 2 devices",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Tabs to choose Export/Import
                TabRow(
                    selectedTabIndex = selectedTab,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)),
                    containerColor = Slate100
                ) {
                    // Tapping a tab only changes selectedTab. No other state is reset, so the
                    // import mode and paste text carry across tab switches.
                    Tab(
                        selected = selectedTab == 0,
                        onClick = { selectedTab = 0 },
                        text = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Icons in both tabs pass a null contentDescription, so only the
                                // text labels are announced by accessibility services.
                                Icon(Icons.Default.IosShare, contentDescription = null, modifier = Modifier.size(16.dp))
                                // The active tab's label is bolded by checking selectedTab
                                // directly, in addition to TabRow's own indicator.
                                Text(
                                    if (language == AppLanguage.MYANMAR) "ဖုန်း (၁) - စာရင်းပို့မည်" else "Phone 1 (Send)",
                                    fontSize = 12.sp,
                                    fontWeight = if (selectedTab == 0) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    )
                    // Selecting this tab writes 1, the only non-zero value the dialog ever assigns
                    // to selectedTab.
                    Tab(
                        selected = selectedTab == 1,
                        onClick = { selectedTab = 1 },
                        text = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Icon(Icons.Default.MoveToInbox, contentDescription = null, modifier = Modifier.size(16.dp))
                                Text(
                                    if (language == AppLanguage.MYANMAR) "ဖုန်း (၂) - စာရင်းလက်ခံမည်" else "Phone 2 (Receive)",
                                    fontSize = 12.sp,
                                    fontWeight = if (selectedTab == 1) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    )
                }

                // Export and import content are mutually exclusive. Switching tabs removes the
                // other branch from composition, but the state declared at the top is kept.
                if (selectedTab == 0) {
                    // EXPORT Section (Phone 1)
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // An informational card with a light CobaltPrimary fill and border; it
                        // carries no actions.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = CobaltPrimary.copy(alpha = 0.08f),
                            border = BorderStroke(1.dp, CobaltPrimary.copy(alpha = 0.2f))
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Icon(Icons.Default.PhoneAndroid, contentDescription = null, modifier = Modifier.size(18.dp), tint = CobaltPrimary)
                                    // totalRecords is displayed exactly as passed in. The dialog
                                    // does not recount after an import, so the figure only changes
                                    // when the parent recomposes with a new value.
                                    Text(
                                        text = if (language == AppLanguage.MYANMAR) "ဤဖုန်းရှိ စာရင်းမှတ်တမ်းများ: $totalRecords ခု" else "Current Phone Records: $totalRecords",
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 13.sp,
                                        color = CobaltPrimary
                                    )
                                }
                                // Guidance text only; the sharing targets it lists are not
                                // referenced anywhere else in this code.
                                Text(
                                    text = if (language == AppLanguage.MYANMAR) {
                                        "အောက်ပါခလုတ်ကို နှိပ်ပြီး အခြားဖုန်း (သို့) မိမိ၏ Telegram / Viber / Bluetooth / Quick Share / Drive သို့ တိုက်ရိုက် ပို့နိုင်ပါသည်။"
                                    } else {
                                        "Tap the button below to share the backup file directly via Quick Share, Telegram, Viber, Bluetooth or Drive to your other phone."
                                    },
                                    fontSize = 11.sp,
                                    lineHeight = 16.sp,
                                    color = Slate700
                                )
                            }
                        }

                        // Calls straight through with the context. The dialog neither sets
                        // isProcessing nor waits for a result, so this button stays enabled and
                        // the dialog stays open.
                        Button(
                            onClick = { onExportBackupFile(context) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .testTag("btn_share_backup_file"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = CobaltPrimary)
                        ) {
                            Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                if (language == AppLanguage.MYANMAR) "ဖုန်းသစ်သို့ စာရင်းဖိုင် ချက်ချင်းပို့မည် 📤" else "Share Backup File to Phone 2 📤",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // Unlike the import buttons, this one has no enabled guard. Repeated taps
                        // launch independent coroutines, each of which fetches and copies the JSON
                        // again.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // Suspends until the caller has produced the full backup
                                    // string. The clipboard and toast steps below run only after
                                    // it returns without throwing.
                                    val json = onGetBackupJsonString()
                                    // Looked up per tap from the captured context and cast to
                                    // ClipboardManager; the cast assumes the platform returns that
                                    // type for CLIPBOARD_SERVICE.
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    // "Backup Data Code" is the clip's label, while json is the
                                    // actual copied content that the paste field on the other
                                    // phone expects.
                                    val clip = ClipData.newPlainText("Backup Data Code", json)
                                    clipboard.setPrimaryClip(clip)

                                    val toastMsg = if (language == AppLanguage.MYANMAR) {
                                        "စာရင်း Code လုံးကို Clipboard ပေါ်သို့ ကူးယူပြီးပါပြီ!"
                                    } else {
                                        "Backup Code has been copied to clipboard!"
                                    }
                                    // Short duration here, versus LENGTH_LONG for import results,
                                    // since this only confirms a local copy.
                                    Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.fillMaxWidth().testTag("btn_copy_backup_text"),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = if (language == AppLanguage.MYANMAR) "စာရင်း Code အားလုံး Copy ကူးမည်" else "Copy Backup Text / Code",
                                fontSize = 12.sp
                            )
                        }
                    }
                } else {
                    // IMPORT Section (Phone 2)
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Merging settings
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = Slate100
                        ) {
                            // Both options below write the same replaceAllMode flag, so they
                            // behave as a two-state radio group.
                            Column(
                                modifier = Modifier.padding(10.dp)
                            ) {
                                Text(
                                    text = if (language == AppLanguage.MYANMAR) "စာရင်းထည့်သွင်းမည့် ပုံစံ ရွေးပါ:" else "Import Mode:",
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 12.sp,
                                    color = Slate900
                                )
                                Spacer(modifier = Modifier.height(4.dp))

                                // The whole row is clickable as well as the RadioButton itself.
                                // Both set the flag to false, so tapping the text or the circle
                                // selects Merge.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { replaceAllMode = false },
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    // Selected whenever replaceAllMode is false, which is the
                                    // initial state, so Merge is the default mode.
                                    RadioButton(
                                        selected = !replaceAllMode,
                                        onClick = { replaceAllMode = false }
                                    )
                                    Column {
                                        Text(
                                            text = if (language == AppLanguage.MYANMAR) "စာရင်းများ ပေါင်းထည့်မည် (Merge)" else "Merge with existing records",
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        Text(
                                            text = if (language == AppLanguage.MYANMAR) "ရှိပြီးသားစာရင်းများ မပျက်စေဘဲ ပေါင်းစည်းမည်" else "Keeps current data and adds missing ones",
                                            fontSize = 10.sp,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }

                                // Mirrors the Merge row, but both handlers set the flag to true.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { replaceAllMode = true },
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    RadioButton(
                                        selected = replaceAllMode,
                                        onClick = { replaceAllMode = true }
                                    )
                                    Column {
                                        // The title switches to ExpenseRose only while this option
                                        // is selected, making the replace mode stand out from the
                                        // default.
                                        Text(
                                            text = if (language == AppLanguage.MYANMAR) "ဖုန်းဟောင်းအတိုင်း အကုန်အစားထိုးမည် (Replace All)" else "Replace All (Exact Clone)",
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            color = if (replaceAllMode) ExpenseRose else Slate900
                                        )
                                        Text(
                                            text = if (language == AppLanguage.MYANMAR) "ဖုန်း (၁) ရှိ စာရင်းအတိုင်း အတိအကျဖြစ်စေမည်" else "Replaces all records with Phone 1 data",
                                            fontSize = 10.sp,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                        }

                        Button(
                            onClick = { filePickerLauncher.launch("*/*") },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .testTag("btn_select_import_file"),
                            enabled = !isProcessing,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = IncomeEmerald)
                        ) {
                            // While busy, the spinner fully replaces the icon and label, so the
                            // button has no text until the summary lambda clears isProcessing.
                            if (isProcessing) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Icon(Icons.Default.DriveFileMove, contentDescription = null, modifier = Modifier.size(20.dp))
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    if (language == AppLanguage.MYANMAR) "Backup ဖိုင် ရွေးချယ်ပြီး ထည့်မည် 📥" else "Select Backup File to Import 📥",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // The paste area is hidden by default; this text button is the only way to
                        // reveal it.
                        if (!showPasteSection) {
                            TextButton(
                                onClick = { showPasteSection = true },
                                modifier = Modifier.align(Alignment.CenterHorizontally)
                            ) {
                                Icon(Icons.Default.ContentPaste, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = if (language == AppLanguage.MYANMAR) "စာရင်း Code ကူးထည့်၍ သွင်းမည် (Paste Text)" else "Or Paste Backup Text",
                                    fontSize = 12.sp
                                )
                            }
                        } else {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Fixed at 100dp tall, so a long backup string scrolls inside the
                                // field while the dialog's own column scrolls separately.
                                OutlinedTextField(
                                    value = pasteText,
                                    onValueChange = { pasteText = it },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(100.dp)
                                        .testTag("input_paste_backup"),
                                    label = {
                                        Text(if (language == AppLanguage.MYANMAR) "စာရင်း Backup Code များ ကူးထည့်ပါ" else "Paste Backup Code")
                                    },
                                    placeholder = {
                                        Text("{ ... }")
                                    }
                                )
                                // Enabled only when nothing is processing and the text contains a
                                // non-whitespace character. A file import in progress therefore
                                // also blocks a paste import.
                                Button(
                                    onClick = {
                                        if (pasteText.isNotBlank()) {
                                            isProcessing = true
                                            // pasteText is passed untrimmed, together with the
                                            // mode read at tap time. Parsing and validation belong
                                            // to onImportBackupFromJsonString.
                                            onImportBackupFromJsonString(pasteText, replaceAllMode) { summary ->
                                                isProcessing = false
                                                // Handled exactly as in the file-picker result,
                                                // including the combined count in Myanmar and
                                                // separate counts in English.
                                                if (summary.success) {
                                                    val msg = if (language == AppLanguage.MYANMAR) {
                                                        "အောင်မြင်ပါသည်။ စာရင်း စုစုပေါင်း ${summary.importedCount + summary.updatedCount} ခု ထည့်သွင်းပြီးပါပြီ။"
                                                    } else {
                                                        "Success! Imported ${summary.importedCount} new and updated ${summary.updatedCount} records."
                                                    }
                                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                                    // On success the dialog closes, and the pasted text
                                                    // is discarded along with the rest of the remembered
                                                    // state.
                                                    onDismiss()
                                                } else {
                                                    // As with file import, a failure keeps the pasted
                                                    // text in place so it can be corrected and submitted
                                                    // again.
                                                    val err = summary.errorMessage ?: if (language == AppLanguage.MYANMAR) "စာရင်းသွင်းရာတွင် အမှားဖြစ်နေပါသည်" else "Import failed"
                                                    Toast.makeText(context, err, Toast.LENGTH_LONG).show()
                                                }
                                            }
                                        } else {
                                            Toast.makeText(
                                                context,
                                                if (language == AppLanguage.MYANMAR) "စာရင်း Code များ ကူးထည့်ပေးပါ" else "Please paste the backup code",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !isProcessing && pasteText.isNotBlank(),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = CobaltPrimary)
                                ) {
                                    // The label never changes; busy state is shown only by the
                                    // button being disabled, not by a spinner as on the file
                                    // button.
                                    Text(if (language == AppLanguage.MYANMAR) "စာရင်းများ သွင်းယူမည်" else "Import Pasted Data")
                                }
                            }
                        }
                    }
                }
            }
        },
        dismissButton = null
    )
}
