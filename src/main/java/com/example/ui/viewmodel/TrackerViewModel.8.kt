package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.export.ReportExporter
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.data.model.formatMonthMm
import com.example.data.model.getMonthKey
import com.example.data.repository.TransactionRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds the tracker's language, currency and month keys as state flows, and persists the active
 * month key under "active_month_key" in prefs.
 */
class TrackerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: TransactionRepository
    private val prefs: SharedPreferences

    private val _language: MutableStateFlow<AppLanguage>

    private val _currency: MutableStateFlow<String>

    private val _activeMonthKey: MutableStateFlow<String>

    private val _selectedMonthKey: MutableStateFlow<String>

    val selectedPeriod: StateFlow<TimePeriodFilter>

    fun startNewMonth(newMonthKey: String, openingBalance: Double, exportOldMonthExcel: Boolean, context: Context?) {
        viewModelScope.launch {
            val oldMonthKey = _activeMonthKey.value
            val oldParts = oldMonthKey.split("-")
            // A key that does not parse falls back to year 2026 and month 1, so a malformed key
            // still yields a label instead of failing.
            val oldY = oldParts.getOrNull(0)?.toIntOrNull() ?: 2026
            val oldM = oldParts.getOrNull(1)?.toIntOrNull() ?: 1
            val oldMonthLabel = formatMonthMm(oldY, oldM)

            // 1. If exportOldMonthExcel is true, generate report & trigger share intent
            if (exportOldMonthExcel && context != null) {
                // This launches its own coroutine, so the export runs alongside the steps below.
                // It filters by the old month key, so the new month's opening entry is never part
                // of this report.
                exportMonthStatement(context, oldMonthKey)
            }

            // 2. Add Income entry of openingBalance to the new month's start
            // Select the calendar parts from newMonthKey "YYYY-MM"
            val parts = newMonthKey.split("-")
            val newY = parts.getOrNull(0)?.toIntOrNull() ?: 2026
            val newM = parts.getOrNull(1)?.toIntOrNull() ?: 1
            val cal = Calendar.getInstance()
            cal.set(Calendar.YEAR, newY)
            // Calendar months are zero-based, hence the minus one. Calendar is lenient by default,
            // so a month of 13 rolls over to January of the next year.
            cal.set(Calendar.MONTH, newM - 1)
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.set(Calendar.HOUR_OF_DAY, 8) // 8 AM on the 1st day of the new month
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            val openingTimestamp = cal.timeInMillis

            val lang = _language.value
            val noteText = if (lang == AppLanguage.MYANMAR) {
                "အဖွင့် လက်ကျန်ငွေ ($oldMonthLabel မှ)"
            } else {
                "Opening Balance (from $oldMonthLabel)"
            }

            // Only step 3 reads newMonthKey after this call, so the switch to the new month comes
            // after the opening entry is requested.
            addTransaction(
                type = TransactionType.INCOME,
                amount = openingBalance,
                categoryId = "opening_balance",
                note = noteText,
                paymentMethod = "cash",
                timestamp = openingTimestamp
            )

            // 3. Set active month & save to prefs
            _activeMonthKey.value = newMonthKey
            _selectedMonthKey.value = newMonthKey
            // The new key is saved to prefs so the active month survives a restart.
            prefs.edit().putString("active_month_key", newMonthKey).apply()
        }
    }

    fun exportMonthStatement(context: Context, monthKey: String?) {
        viewModelScope.launch {
            // This takes one snapshot of the repository, so later inserts are not part of this
            // export.
            val allTx = repository.getAllTransactions().first()

            // If monthKey is null, use all history transactions
            val txsToExport = if (monthKey != null) {
                // When monthKey is null, the export covers all history and the label becomes
                // "All_Transactions".
                allTx.filter { getMonthKey(it.timestamp) == monthKey }
            } else {
                allTx
            }

            val label = if (monthKey != null) {
                val parts = monthKey.split("-")
                val y = parts.getOrNull(0)?.toIntOrNull() ?: 2026
                val m = parts.getOrNull(1)?.toIntOrNull() ?: 1
                formatMonthMm(y, m)
            } else {
                "All_Transactions"
            }

            // Calculate summaries; transfer fees count as expense
            val inc = txsToExport.filter { it.type == "INCOME" }.sumOf { it.amount }
            // Type is compared as a string, so only exact "INCOME", "EXPENSE" and "TRANSFER"
            // values are counted. Transfer amounts count as neither income nor expense; only their
            // fees count as expense. For example, income 1000, expense 300 and a transfer of 500
            // with fee 5 give exp 305 and net 695.
            val exp = txsToExport.filter { it.type == "EXPENSE" }.sumOf { it.amount } +
                      txsToExport.filter { it.type == "TRANSFER" }.sumOf { it.transferFee }
            val net = inc - exp

            // Generate report file
            val fileUri = ReportExporter.createMonthlyReportFile(
                context = context,
                monthLabel = label,
                transactions = txsToExport,
                totalIncome = inc,
                totalExpense = exp,
                netBalance = net,
                currency = _currency.value
            )

            // Generate text caption
            val textCaption = ReportExporter.generateTextStatement(
                monthLabel = label,
                transactions = txsToExport,
                totalIncome = inc,
                totalExpense = exp,
                netBalance = net,
                currency = _currency.value,
                language = _language.value
            )

            // Share the report
            ReportExporter.shareReport(
                context = context,
                file = fileUri,
                textCaption = textCaption,
                subject = "Money Tracker - $label Statement"
            )
        }
    }

    fun changePassword(newPass: String, onResult: (Boolean, String) -> Unit) {
        // The length is checked before any coroutine starts, so a rejection reaches onResult
        // immediately on the calling thread. "12345" is rejected and "123456" passes.
        if (newPass.length < 6) {
            val msg = if (_language.value == AppLanguage.MYANMAR) {
                "စကားဝှက် အနည်းဆုံး ၆ လုံး ဖြစ်ရပါမည်"
            } else {
                "Password must be at least 6 characters"
            }
            onResult(false, msg)
            return
        }
        viewModelScope.launch {
            changePasswordTask(newPass, onResult)
        }
    }

    fun exportCurrentPeriodStatement(context: Context) {
        viewModelScope.launch {
            // Totals come from this uiState snapshot and are not recomputed here.
            val state = uiState.value
            val periodLabel = when (state.selectedPeriod) {
                TimePeriodFilter.ALL -> "All_Time"
                TimePeriodFilter.TODAY -> "Today"
                TimePeriodFilter.THIS_WEEK -> "This_Week"
                // Locale.US keeps the digits ASCII whatever the device locale, giving a four-digit
                // year, an underscore and a two-digit month.
                TimePeriodFilter.THIS_MONTH -> SimpleDateFormat("yyyy_MM", Locale.US).format(Date())
            }

            // Generate report file
            val fileUri = ReportExporter.createMonthlyReportFile(
                context = context,
                monthLabel = periodLabel,
                transactions = state.transactions,
                totalIncome = state.totalIncome,
                totalExpense = state.totalExpense,
                netBalance = state.netBalance,
                currency = state.currency
            )

            // Generate text caption
            val textCaption = ReportExporter.generateTextStatement(
                monthLabel = periodLabel,
                transactions = state.transactions,
                totalIncome = state.totalIncome,
                totalExpense = state.totalExpense,
                netBalance = state.netBalance,
                currency = state.currency,
                language = state.language
            )

            // Share the report
            ReportExporter.shareReport(
                context = context,
                file = fileUri,
                textCaption = textCaption,
                subject = "Money Tracker - $periodLabel Statement"
            )
        }
    }

    fun clearAllData() {
        viewModelScope.launch {
            // This deletes only transactions. The active month key in prefs is left unchanged.
            repository.deleteAll()
        }
    }

    /**
     * Each period sets only a lower bound, so timestamps later than now are still included.
     * Boundaries use the device's default time zone. ALL returns the same list unfiltered.
     */
    private fun filterByPeriod(list: List<TransactionEntity>, period: TimePeriodFilter): List<TransactionEntity> {
        val calendar = Calendar.getInstance()
        return when (period) {
            TimePeriodFilter.ALL -> list
            TimePeriodFilter.TODAY -> {
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val startOfDay = calendar.timeInMillis
                list.filter { it.timestamp >= startOfDay }
            }
            TimePeriodFilter.THIS_WEEK -> {
                // firstDayOfWeek depends on the default locale, so the week may start on Sunday or
                // on Monday.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val startOfWeek = calendar.timeInMillis
                list.filter { it.timestamp >= startOfWeek }
            }
            TimePeriodFilter.THIS_MONTH -> {
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val startOfMonth = calendar.timeInMillis
                list.filter { it.timestamp >= startOfMonth }
            }
        }
    }
}
