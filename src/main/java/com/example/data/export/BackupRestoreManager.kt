/*
 * Turns transactions and an optional budget into a JSON backup and back, and moves that JSON
 * through files and share intents. On export, createBackupFile calls createBackupJson, writes the
 * result to the cache and returns a FileProvider Uri that shareBackupFile hands to other apps. On
 * import, readJsonFromUri supplies the text that parseBackupJson turns into BackupData. The object
 * holds no state besides the version constant, and the file, read and parse steps report failure
 * by printing the stack trace and returning null.
 */
package com.example.data.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.example.data.local.BudgetEntity
import com.example.data.local.TransactionEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object BackupRestoreManager {
    /**
     * Written into every backup, but parseBackupJson does not compare the version it reads against
     * this value.
     */
    private const val BACKUP_VERSION = 1

    /**
     * 1. Create a backup JSON string
     */
    fun createBackupJson(
        transactions: List<TransactionEntity>,
        budget: BudgetEntity? = null,
        currency: String = "MMK"
    ): String {
        val rootObj = JSONObject()
        rootObj.put("version", BACKUP_VERSION)
        rootObj.put("exportedAt", System.currentTimeMillis())
        rootObj.put("currency", currency)
        // parseBackupJson never reads appName back.
        rootObj.put("appName", "Money Tracker")

        // Convert transactions array
        val txArray = JSONArray()
        transactions.forEach { tx ->
            val item = JSONObject()
            // A blank syncId gets a fresh random UUID on each call and is not stored on the
            // entity, so that row can carry a different id in each export.
            item.put("syncId", tx.syncId.ifBlank { UUID.randomUUID().toString() })
            item.put("type", tx.type)
            item.put("amount", tx.amount)
            item.put("categoryId", tx.categoryId)
            item.put("categoryNameEn", tx.categoryNameEn)
            item.put("categoryNameMm", tx.categoryNameMm)
            item.put("note", tx.note)
            item.put("paymentMethod", tx.paymentMethod)
            // Putting a Kotlin null would drop the key, so JSONObject.NULL keeps it as an explicit
            // JSON null, which parseBackupJson turns back into null through isNull.
            item.put("transferToWallet", tx.transferToWallet ?: JSONObject.NULL)
            item.put("transferFee", tx.transferFee)
            item.put("currency", tx.currency)
            item.put("timestamp", tx.timestamp)
            item.put("updatedAt", tx.updatedAt)
            txArray.put(item)
        }
        rootObj.put("transactions", txArray)

        // Add budget if set
        if (budget != null) {
            val bObj = JSONObject()
            bObj.put("monthYearKey", budget.monthYearKey)
            bObj.put("monthlyLimit", budget.monthlyLimit)
            bObj.put("currency", budget.currency)
            rootObj.put("budget", bObj)
        }

        return rootObj.toString(2) // Indented for readability
    }

    /**
     * 2. Save JSON to file in cache directory and return a secure content:// Uri
     */
    fun createBackupFile(
        context: Context,
        transactions: List<TransactionEntity>,
        budget: BudgetEntity? = null,
        currency: String = "MMK"
    ): Uri? {
        // getUriForFile throws if no provider is registered as packageName.fileprovider or its
        // paths do not cover cache/backups; that error, like any I/O error here, ends in the catch
        // and returns null.
        try {
            val cacheDir = File(context.cacheDir, "backups")
            if (!cacheDir.exists()) {
                // The mkdirs result is ignored; if the folder cannot be made, the write below
                // throws instead.
                cacheDir.mkdirs()
            }

            // The name has minute resolution, so two exports in the same minute share one file and
            // the later write replaces the earlier content.
            val timestamp = SimpleDateFormat("yyyy_MM_dd_HHmm", Locale.US).format(Date())
            val fileName = "MoneyTracker_Backup_$timestamp.json"
            val backupFile = File(cacheDir, fileName)

            val jsonContent = createBackupJson(transactions, budget, currency)
            backupFile.outputStream().use { os ->
                os.write(jsonContent.toByteArray(Charsets.UTF_8))
            }

            // Get file URI via FileProvider
            return FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                backupFile
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 3. Share this generated file via a native Chooser Intent
     */
    fun shareBackupFile(context: Context, fileUri: Uri, totalRecords: Int) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, fileUri)
            putExtra(Intent.EXTRA_SUBJECT, "Money Tracker Backup Data ($totalRecords records)")
            putExtra(
                Intent.EXTRA_TEXT,
                "Money Tracker စာရင်းများ Backup ဖိုင် ဖြစ်ပါသည်။ အခြားဖုန်းရှိ Money Tracker အက်ပ်ထဲသို့ ဤဖိုင်ကို Import သွင်းယူနိုင်ပါသည်။"
            )
            // Without this grant the receiving app could not open the FileProvider content Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(shareIntent, "စာရင်း Backup ဖိုင် ပို့ရန် (Share to another phone)")
        // Required when context is not an Activity, since starting an activity from such a context
        // without a new task throws.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /**
     * 4. Parse backup JSON string back to BackupData
     */
    fun parseBackupJson(jsonString: String): BackupData? {
        return try {
            val rootObj = JSONObject(jsonString)
            // Missing header fields default to version 1, the current time and MMK.
            val version = rootObj.optInt("version", 1)
            val exportedAt = rootObj.optLong("exportedAt", System.currentTimeMillis())
            val currency = rootObj.optString("currency", "MMK")

            val transactions = mutableListOf<TransactionEntity>()
            // A missing transactions array gives an empty list, but any element that is not an
            // object makes getJSONObject throw, so the whole parse returns null.
            val txArray = rootObj.optJSONArray("transactions") ?: JSONArray()
            for (i in 0 until txArray.length()) {
                val item = txArray.getJSONObject(i)
                // Read first so updatedAt can fall back to it: an item with timestamp 1000 and no
                // updatedAt gets updatedAt 1000.
                val timestamp = item.optLong("timestamp", System.currentTimeMillis())
                // transferToWallet checks isNull first because optString would turn a JSON null
                // into text, and an item without its own currency takes the file-level currency.
                transactions.add(
                    TransactionEntity(
                        syncId = item.optString("syncId", UUID.randomUUID().toString()),
                        type = item.optString("type", "EXPENSE"),
                        amount = item.optDouble("amount", 0.0),
                        categoryId = item.optString("categoryId", "other"),
                        categoryNameEn = item.optString("categoryNameEn", "Other"),
                        categoryNameMm = item.optString("categoryNameMm", "အခြား"),
                        note = item.optString("note", ""),
                        paymentMethod = item.optString("paymentMethod", "cash"),
                        transferToWallet = if (item.isNull("transferToWallet")) null else item.optString("transferToWallet", null),
                        transferFee = item.optDouble("transferFee", 0.0),
                        currency = item.optString("currency", currency),
                        timestamp = timestamp,
                        updatedAt = item.optLong("updatedAt", timestamp)
                    )
                )
            }

            var budget: BudgetEntity? = null
            // Skips both an absent key and an explicit null; a value that is not an object throws
            // and the parse returns null.
            if (rootObj.has("budget") && !rootObj.isNull("budget")) {
                val bObj = rootObj.getJSONObject("budget")
                budget = BudgetEntity(
                    monthYearKey = bObj.optString("monthYearKey", ""),
                    monthlyLimit = bObj.optDouble("monthlyLimit", 0.0),
                    currency = bObj.optString("currency", currency)
                )
            }

            BackupData(
                version = version,
                exportedAt = exportedAt,
                currency = currency,
                transactions = transactions,
                budget = budget
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 5. Read file contents directly from URI
     */
    fun readJsonFromUri(context: Context, uri: Uri): String? {
        return try {
            // openInputStream can return null, which this function passes on; otherwise the whole
            // stream is read into memory as UTF-8.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
