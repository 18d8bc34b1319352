/*
 * Builds a monthly money statement in two forms, a CSV file in the app cache exposed through a
 * FileProvider URI and a short plain-text summary, and then sends them through the system share
 * sheet. A caller is expected to run createMonthlyReportFile and generateTextStatement first and
 * pass both results to shareReport. A null URI from a failed export makes shareReport send only
 * the text. Both builders share the object's number formatter, and the CSV also uses its date
 * formatter.
 */
package com.example.data.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReportExporter {

    /**
     * The US locale groups with commas and uses a dot for decimals, so 1234567.5 becomes
     * "1,234,567.5". That is why every formatted amount in the CSV is wrapped in quotes.
     */
    private val numberFormat = NumberFormat.getNumberInstance(Locale.US)
    /**
     * Shared by every CSV export; it follows the device locale, unlike the number formatter.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /**
     * Creates a CSV monthly report in the cache directory and returns a FileProvider URI for it, or null on failure.
     */
    fun createMonthlyReportFile(
        context: Context,
        monthLabel: String,
        transactions: List<TransactionEntity>,
        totalIncome: Double,
        totalExpense: Double,
        netBalance: Double,
        currency: String
    ): Uri? {
        // Any exception while creating the directory, writing the file or resolving the URI is
        // caught, and the method returns null.
        return try {
            val cacheDir = File(context.cacheDir, "reports")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            // Keeps the label from creating subfolders, e.g. "Q1 / Main" becomes "Q1_-_Main".
            // Exporting the same label again overwrites the earlier file.
            val safeLabel = monthLabel.replace(" ", "_").replace("/", "-")
            val fileName = "MoneyTracker_${safeLabel}_Statement.csv"
            val file = File(cacheDir, fileName)

            // use closes the stream even if writing throws, and the catch below then returns null.
            FileOutputStream(file).use { out ->
                // UTF-8 byte order mark so readers detect the encoding of non-ASCII text
                out.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))

                // The whole text is assembled in memory and written in one call after the byte
                // order mark.
                val builder = StringBuilder()
                
                // Summary header
                builder.append("===== MONEY TRACKER MONTHLY STATEMENT =====\n")
                builder.append("Period:,$monthLabel\n")
                // The quotes keep the comma-grouped amount in one cell next to its label.
                builder.append("Total Income:,\"${numberFormat.format(totalIncome)} $currency\"\n")
                builder.append("Total Expense:,\"${numberFormat.format(totalExpense)} $currency\"\n")
                builder.append("Net Balance / Remaining:,\"${numberFormat.format(netBalance)} $currency\"\n\n")

                // Seven columns, matching the seven quoted fields appended for each transaction
                // below.
                builder.append("Date,Type,Category (MM),Category (EN),Amount ($currency),Payment Method,Note\n")

                for (tx in transactions) {
                    val dateStr = dateFormat.format(Date(tx.timestamp))
                    // Types other than these three are written unchanged.
                    val typeStr = when (tx.type) {
                        "INCOME" -> "ဝင်ငွေ (Income)"
                        "EXPENSE" -> "ထွက်ငွေ (Expense)"
                        "TRANSFER" -> "ငွေလွှဲ/လဲလှယ် (Transfer)"
                        else -> tx.type
                    }
                    
                    // For transfers a missing destination wallet is shown as CASH, e.g. "wallet"
                    // with a null target gives "WALLET ➔ CASH".
                    val pmDisplay = if (tx.type == "TRANSFER") {
                        "${tx.paymentMethod.uppercase()} ➔ ${(tx.transferToWallet ?: "CASH").uppercase()}"
                    } else {
                        tx.paymentMethod.uppercase()
                    }

                    // Doubling embedded quotes, together with quoting every field, keeps commas
                    // and quotes inside notes and category names within a single cell.
                    val safeNote = tx.note.replace("\"", "\"\"")
                    val safeMm = tx.categoryNameMm.replace("\"", "\"\"")
                    val safeEn = tx.categoryNameEn.replace("\"", "\"\"")

                    builder.append("\"$dateStr\",")
                    builder.append("\"$typeStr\",")
                    builder.append("\"$safeMm\",")
                    builder.append("\"$safeEn\",")
                    builder.append("\"${numberFormat.format(tx.amount)}\",")
                    builder.append("\"$pmDisplay\",")
                    builder.append("\"$safeNote\"\n")
                }

                // Encoded as UTF-8 so the bytes match the byte order mark written first.
                out.write(builder.toString().toByteArray(Charsets.UTF_8))
            }

            // Convert to FileProvider URI
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            // The failure is only logged; the null result lets sharing go ahead as text only.
            e.printStackTrace()
            null
        }
    }

    /**
     * Formats a plain-text statement summary listing at most 20 transactions.
     */
    fun generateTextStatement(
        monthLabel: String,
        transactions: List<TransactionEntity>,
        totalIncome: Double,
        totalExpense: Double,
        netBalance: Double,
        currency: String,
        language: AppLanguage
    ): String {
        val sb = StringBuilder()
        if (language == AppLanguage.MYANMAR) {
            sb.append("📊 ငွေစာရင်း လချုပ် အစီရင်ခံစာ ($monthLabel)\n")
            sb.append("━━━━━━━━━━━━━━━━━━━━\n")
            sb.append("💰 စုစုပေါင်း ဝင်ငွေ: ${numberFormat.format(totalIncome)} $currency\n")
            sb.append("💸 စုစုပေါင်း အသုံးစရိတ်: ${numberFormat.format(totalExpense)} $currency\n")
            sb.append("💵 လက်ကျန်ငွေ: ${numberFormat.format(netBalance)} $currency\n")
            sb.append("━━━━━━━━━━━━━━━━━━━━\n")
            // The count shows the full list size even though at most 20 entries are printed.
            sb.append("📝 စာရင်းမှတ်တမ်းများ (${transactions.size} ခု):\n")

            // take(20) returns the whole list when it has 20 or fewer entries.
            transactions.take(20).forEach { tx ->
                val d = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(tx.timestamp))
                // Every type except INCOME, transfers included, is shown with a minus sign.
                val sign = if (tx.type == "INCOME") "+" else "-"
                val catLabel = tx.categoryNameMm
                val amtStr = numberFormat.format(tx.amount)
                // A blank note falls back to the payment method, so the parentheses never end up
                // empty.
                val noteStr = tx.note.ifBlank { tx.paymentMethod }
                sb.append("• $d | $catLabel: $sign$amtStr $currency ($noteStr)\n")
            }
            // For example, 25 transactions print 20 lines followed by a line for the remaining 5.
            if (transactions.size > 20) {
                sb.append("... နှင့် အခြား ${transactions.size - 20} ခု\n")
            }
        } else {
            sb.append("📊 Monthly Statement Summary ($monthLabel)\n")
            sb.append("━━━━━━━━━━━━━━━━━━━━\n")
            sb.append("💰 Total Income: ${numberFormat.format(totalIncome)} $currency\n")
            sb.append("💸 Total Expense: ${numberFormat.format(totalExpense)} $currency\n")
            sb.append("💵 Net Balance: ${numberFormat.format(netBalance)} $currency\n")
            sb.append("━━━━━━━━━━━━━━━━━━━━\n")
            sb.append("📝 Transactions (${transactions.size}):\n")

            transactions.take(20).forEach { tx ->
                val d = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(tx.timestamp))
                // Same signing rule as the Myanmar branch, with the English category name used
                // below.
                val sign = if (tx.type == "INCOME") "+" else "-"
                val catLabel = tx.categoryNameEn
                val amtStr = numberFormat.format(tx.amount)
                val noteStr = tx.note.ifBlank { tx.paymentMethod }
                sb.append("• $d | $catLabel: $sign$amtStr $currency ($noteStr)\n")
            }
            if (transactions.size > 20) {
                sb.append("... and ${transactions.size - 20} more\n")
            }
        }
        return sb.toString()
    }

    /**
     * Shares the file and text summary using standard Android Intent chooser.
     */
    fun shareReport(context: Context, fileUri: Uri?, textSummary: String, subject: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // A file is attached only when export succeeded; otherwise the intent is sent as plain
            // text.
            if (fileUri != null) {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, fileUri)
                // Lets the receiving app read the content URI, which it could not open otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                type = "text/plain"
            }
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // The summary text goes with both the CSV and plain-text variants.
            putExtra(Intent.EXTRA_TEXT, textSummary)
        }
        val chooser = Intent.createChooser(shareIntent, subject)
        // Needed when the context is not an Activity, such as the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
