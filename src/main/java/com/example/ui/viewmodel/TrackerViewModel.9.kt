package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.CategoriesData
import com.example.data.model.CategoryItem
import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.data.model.WalletType
import com.example.data.sync.SyncStatus
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TrackerViewModel(application: Application) : AndroidViewModel(application) {

    fun getCategorySummaries(
        type: TransactionType,
        period: TimePeriodFilter
    ): List<CategorySummary> {
        // Transactions store their type as a string, so it is matched against the enum's name.
        val filtered = filterByPeriod(uiState.value.transactions, period).filter { it.type == type.name }
        val totalAmount = filtered.sumOf { it.amount }
        // A zero or negative total returns no summaries, so the percentage division below never
        // divides by zero.
        if (totalAmount <= 0.0) return emptyList()

        val groupedList = filtered.groupBy { it.categoryId }
        val allCategories = if (type == TransactionType.EXPENSE) CategoriesData.expenseCategories else CategoriesData.incomeCategories

        return groupedList.map { (catId, transactions) ->
            // Categories not in the built-in list fall back to the names stored on the transaction
            val catItem = allCategories.find { it.id == catId } ?: CategoryItem(
                id = catId,
                nameEn = transactions.firstOrNull()?.categoryNameEn ?: "Other",
                nameMm = transactions.firstOrNull()?.categoryNameMm ?: "\u1021\u1001\u103c\u102c\u1038",
                type = type,
                colorLong = 0xFF78909C,
                iconName = "more_horiz"
            )
            val amt = transactions.sumOf { it.amount }
            // Each share is relative to the filtered total, e.g. 250 out of 1000 gives 25.0.
            val pct = ((amt / totalAmount) * 100.0).toFloat()
            CategorySummary(
                category = catItem,
                amount = amt,
                percentage = pct,
                transactionCount = transactions.size
            )
        }.sortedByDescending { it.amount }
    }

    // Formatting helpers
    fun formatMoney(amount: Double): String {
        // Locale.US keeps the comma grouping the same whatever the device locale is.
        val nf = NumberFormat.getNumberInstance(Locale.US)
        // Whole numbers only
        nf.maximumFractionDigits = 0
        // Fractions are rounded half-even, so 1234.5 becomes "1,234".
        val formatted = nf.format(amount)
        
        // Currency codes not listed here are appended after the amount, e.g. "1,000 JPY".
        return when (_currency.value) {
            "USD" -> "$$formatted"
            "EUR" -> "\u20ac$formatted"
            "THB" -> "\u0e3f$formatted"
            "SGD" -> "S$$formatted"
            "MMK" -> if (_language.value == AppLanguage.MYANMAR) "$formatted \u1000\u103b\u1015\u103a" else "$formatted MMK"
            else -> "$formatted ${_currency.value}"
        }
    }

    fun formatDate(timestamp: Long): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // time is shown in the device's default time zone, in 12-hour form with AM/PM.
        val sdf = SimpleDateFormat("dd MMM yyyy (hh:mm a)", Locale.US)
        return sdf.format(Date(timestamp))
    }

    fun formatDateOnly(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.US)
        return sdf.format(Date(timestamp))
    }

    private data class AppParams(
        val language: AppLanguage,
        val currency: String,
        val syncCode: String,
        val isSyncEnabled: Boolean,
        val isSyncing: Boolean,
        val syncStatus: SyncStatus,
        val syncMessage: String?,
        val lastSyncTimestamp: Long,
        val userEmail: String?,
        val userName: String?
    )

    private data class FilterParams(
        val wallet: WalletType,
        val period: TimePeriodFilter,
        val selectedMonthKey: String?,
        val typeFilter: TransactionType?,
        val categoryFilter: String?,
        val search: String
    )

    private data class SyncParams(
        val syncCode: String,
        val isSyncEnabled: Boolean,
        val isSyncing: Boolean,
        val syncStatus: SyncStatus,
        val syncMessage: String?,
        val lastSyncTimestamp: Long,
        val userEmail: String?,
        val userName: String?
    )

    companion object
}
