/*
 * Robolectric tests of TrackerViewModel that check its uiState after each call rather than its
 * internals. setUp drops the database singleton and builds a fresh view model on the test
 * Application. It keeps a subscriber on uiState until tearDown cancels it. Writes finish
 * asynchronously, so every check goes through await, which retries until a predicate holds or five
 * seconds pass. The amounts are chosen so that each total, balance and percentage can be worked
 * out by hand.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.export.ImportSummary
import com.example.data.local.AppDatabase
import com.example.data.model.AppLanguage
import com.example.data.model.TimePeriodFilter
import com.example.data.model.TransactionType
import com.example.data.model.TransferDirection
import com.example.data.model.WalletType
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** TrackerViewModel as the app creates it, over the real repository and Room. */
@RunWith(RobolectricTestRunner::class)
class TrackerViewModelTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var vm: TrackerViewModel
    private lateinit var collector: Job

    @Before fun setUp() {
        // The database singleton outlives each test's app; drop it so every test starts on its own empty file.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        vm = TrackerViewModel(ctx as android.app.Application)
        // Keeps a subscriber on uiState for the whole test, so a flow shared only while collected
        // still refreshes its value. Unconfined starts the collection at once on the calling
        // thread.
        collector = CoroutineScope(Dispatchers.Unconfined).launch { vm.uiState.collect {} }
    }

    @After fun tearDown() = collector.cancel()

    /**
     * Polls every 20 ms. Idling the main looper first runs the work posted there, then get is read
     * again. Past the deadline it throws with the last value seen, so a failure shows what the
     * state was.
     */
    private fun <T> await(get: () -> T, ok: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val v = get()
            if (ok(v)) return v
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met, last value: $v")
            Thread.sleep(20)
        }
    }

    private fun state(ok: (TrackerUiState) -> Boolean) = await({ vm.uiState.value }, ok)
    /**
     * Compares as sets, so order and repeated notes are ignored. notes() with no arguments waits
     * for an empty list.
     */
    private fun notes(vararg n: String) = state { s -> s.transactions.map { it.note }.toSet() == n.toSet() }
    /**
     * Calendar months count from 0, hence m - 1. The time is set to noon, while milliseconds keep
     * their current value.
     */
    private fun ts(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { set(y, m - 1, d, 12, 0, 0) }.timeInMillis

    @Test fun totalsAndWalletBalancesWithKpayToCashTransferFee() {
        vm.addTransaction(TransactionType.INCOME, 100000.0, "salary", "pay", "cash")
        vm.addTransaction(TransactionType.INCOME, 50000.0, "business", "sale", "kpay")
        vm.addTransaction(TransactionType.EXPENSE, 20000.0, "food", "rice", "cash")
        vm.addTransfer(TransferDirection.KPAY_TO_CASH, 10000.0, fee = 200.0)
        // Four rows for three adds and one transfer: the transfer and its fee make a single row.
        val s = state { it.allTransactions.size == 4 }
        // The fee is paid by the source wallet (KPay); Cash receives the full amount.
        assertEquals(90000.0, s.cashBalance, 0.001)
        assertEquals(39800.0, s.kpayBalance, 0.001)
        // Across all wallets the transfer cancels out. Income is only 100,000 + 50,000, expense is
        // 20,000 plus the 200 fee, and the net of 129,800 equals the two balances added.
        assertEquals(150000.0, s.totalIncome, 0.001)
        assertEquals(20200.0, s.totalExpense, 0.001)
        assertEquals(129800.0, s.netBalance, 0.001)

        vm.setSelectedWallet(WalletType.CASH)
        val c = state { it.selectedWallet == WalletType.CASH }
        // Within one wallet a transfer counts: Cash's income is 100,000 plus the 10,000 received.
        assertEquals(Triple(110000.0, 20000.0, 90000.0), Triple(c.totalIncome, c.totalExpense, c.netBalance))
        vm.setSelectedWallet(WalletType.KPAY)
        val k = state { it.selectedWallet == WalletType.KPAY }
        // KPay's expense is the 10,000 sent plus the 200 fee.
        assertEquals(Triple(50000.0, 10200.0, 39800.0), Triple(k.totalIncome, k.totalExpense, k.netBalance))
        // The type is compared as a string. KPay's list holds its own income and the transfer row,
        // but none of Cash's rows.
        assertEquals(setOf("INCOME", "TRANSFER"), k.transactions.map { it.type }.toSet())
    }

    @Test fun deleteThenUndoRestoresTheRowButNotAfterTheEightSecondWindow() {
        vm.addTransaction(TransactionType.EXPENSE, 3000.0, "food", "tea", "cash")
        val row = state { it.allTransactions.size == 1 }.allTransactions.single()

        vm.deleteTransaction(row)
        state { it.allTransactions.isEmpty() }
        // The row leaves the state at once and is held, equal to the deleted row, in
        // pendingDelete.
        assertEquals(row, await({ vm.pendingDelete.value }) { it != null })
        vm.undoLastDelete()
        assertEquals(listOf(row), state { it.allTransactions.isNotEmpty() }.allTransactions)
        assertNull(vm.pendingDelete.value)

        vm.deleteTransaction(row)
        state { it.allTransactions.isEmpty() }
        await({ vm.pendingDelete.value }) { it != null }
        // idleFor moves the main looper's clock 9 s ahead, past the 8 s window, so the delayed
        // clearing posted there runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertNull(vm.pendingDelete.value)
        vm.undoLastDelete()
        // Nothing should come back, so there is no condition to wait for. Ten short idles give a
        // late restore time to show before the check.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(vm.uiState.value.allTransactions.isEmpty())
    }

    @Test fun budgetUsageOfTheCurrentMonth() {
        vm.addTransaction(TransactionType.EXPENSE, 25000.0, "food", "groceries", "cash")
        vm.addTransfer(TransferDirection.CASH_TO_KPAY, 5000.0, fee = 100.0)
        // Without a budget the default limit is 500,000.
        assertEquals(5f, state { it.allTransactions.size == 2 }.budgetSpentPercentage, 0.01f)
        vm.setBudgetLimit(100000.0)
        assertEquals(25f, state { it.monthlyBudget == 100000.0 }.budgetSpentPercentage, 0.01f)
        // Overspending is capped at 150 %.
        vm.setBudgetLimit(10000.0)
        // 25,000 of 10,000 would be 250 %.
        assertEquals(150f, state { it.monthlyBudget == 10000.0 }.budgetSpentPercentage, 0.01f)
    }

    @Test fun historyFiltersAndReset() {
        vm.addTransaction(TransactionType.EXPENSE, 500.0, "food", "Lunch with team", "cash")
        vm.addTransaction(TransactionType.EXPENSE, 300.0, "transport", "taxi", "kpay")
        vm.addTransaction(TransactionType.INCOME, 9000.0, "salary", "pay", "cash")
        vm.addTransaction(TransactionType.EXPENSE, 100.0, "food", "old", "cash", timestamp = ts(2024, 1, 15))
        state { it.allTransactions.size == 4 }
        notes("Lunch with team", "taxi", "pay")  // this month only

        vm.setTypeFilter(TransactionType.EXPENSE); notes("Lunch with team", "taxi")
        vm.setSelectedWallet(WalletType.KPAY); notes("taxi")
        // Wallet ALL lifts the wallet filter while the EXPENSE filter still holds. Food then
        // leaves only the lunch row, since old sits in another month.
        vm.setSelectedWallet(WalletType.ALL); vm.setCategoryFilter("food"); notes("Lunch with team")
        // Search ignores case: LUNCH matches "Lunch with team".
        vm.setCategoryFilter(null); vm.setTypeFilter(null); vm.setSearchQuery("LUNCH"); notes("Lunch with team")
        vm.setSearchQuery("")
        vm.setSelectedMonth("2024-01"); notes("old")
        assertTrue(vm.uiState.value.availableMonths.any { it.key == "2024-01" && it.labelEn.startsWith("January") })
        vm.setSelectedMonth(null)

        // The type, wallet and search filters must all hold at once, so the list is empty.
        vm.setTypeFilter(TransactionType.INCOME); vm.setSelectedWallet(WalletType.KPAY); vm.setSearchQuery("zzz")
        notes()
        vm.resetFilters()
        // Reset also lifts the month limit: the period becomes ALL and the older row comes back.
        notes("Lunch with team", "taxi", "pay", "old")
        assertEquals(TimePeriodFilter.ALL, vm.uiState.value.selectedPeriod)
    }

    @Test fun categorySummariesShareAndOrder() {
        vm.addTransaction(TransactionType.EXPENSE, 500.0, "food", "a", "cash")
        vm.addTransaction(TransactionType.EXPENSE, 250.0, "food", "b", "kpay")
        vm.addTransaction(TransactionType.EXPENSE, 250.0, "transport", "c", "cash")
        vm.addTransfer(TransferDirection.KPAY_TO_CASH, 7000.0, fee = 100.0)
        state { it.transactions.size == 4 }

        // Food adds 500 and 250 from both wallets, and the largest comes first. Shares are of
        // 1,000, not of 1,100 with the fee, so the transfer row is left out.
        val exp = vm.getCategorySummaries(TransactionType.EXPENSE, TimePeriodFilter.THIS_MONTH)
        assertEquals(listOf("food", "transport"), exp.map { it.category.id })
        assertEquals(listOf(750.0, 250.0), exp.map { it.amount })
        assertEquals(listOf(75f, 25f), exp.map { it.percentage })
        assertEquals(listOf(2, 1), exp.map { it.transactionCount })
        // With no income rows the list is empty rather than holding zero entries.
        assertTrue(vm.getCategorySummaries(TransactionType.INCOME, TimePeriodFilter.THIS_MONTH).isEmpty())
    }

    private fun backup(vararg tx: JSONObject) = JSONObject().put("version", 1).put("transactions", JSONArray(tx.toList())).toString()
    /**
     * syncId ties a record to a local row, and updatedAt decides which copy wins in a merge.
     */
    private fun tx(syncId: String, amount: Double, updatedAt: Long) = JSONObject().put("syncId", syncId).put("type", "EXPENSE")
        .put("amount", amount).put("categoryId", "food").put("paymentMethod", "cash")
        .put("timestamp", System.currentTimeMillis()).put("updatedAt", updatedAt)

    @Test fun importMergeNewerWinsReplaceAllAndBadBackup() {
        vm.addTransaction(TransactionType.EXPENSE, 100.0, "food", "A", "cash")
        vm.addTransaction(TransactionType.EXPENSE, 200.0, "food", "B", "cash")
        val local = state { it.allTransactions.size == 2 }.allTransactions.associateBy { it.note }
        val a = local.getValue("A"); val b = local.getValue("B")

        val merged = runBlocking {
            // A's copy is 60 s newer than the local row and B's is 60 s older. NEW-1 matches no
            // local syncId.
            vm.processImportJson(backup(tx(a.syncId, 111.0, a.updatedAt + 60_000), tx(b.syncId, 222.0, b.updatedAt - 60_000),
                tx("NEW-1", 333.0, 1L)), replaceAll = false)
        }
        assertEquals(ImportSummary(true, 3, 1, 1), merged)
        val rows = state { it.allTransactions.size == 3 }.allTransactions.associateBy { it.syncId }
        assertEquals(111.0, rows.getValue(a.syncId).amount, 0.0)
        // A is updated in place: it keeps its local id and takes the newer amount.
        assertEquals(a.id, rows.getValue(a.syncId).id)
        assertEquals(200.0, rows.getValue(b.syncId).amount, 0.0)
        assertEquals(333.0, rows.getValue("NEW-1").amount, 0.0)

        // replaceAll drops every local row first, leaving only what the backup holds.
        val replaced = runBlocking { vm.processImportJson(backup(tx("ONLY", 50.0, 5L)), replaceAll = true) }
        assertEquals(ImportSummary(true, 1, 1, 0), replaced)
        assertEquals(listOf("ONLY"), state { it.allTransactions.size == 1 }.allTransactions.map { it.syncId })

        // The callback may come on another thread, so its result goes through an AtomicReference
        // that await polls.
        val bad = AtomicReference<ImportSummary>()
        vm.importBackupFromJsonString("{\"transactions\":[42]}") { bad.set(it) }
        val r = await({ bad.get() }) { it != null }
        assertFalse(r.success)
        assertEquals("ဖိုင်ပုံစံ မမှန်ကန်ပါ (Invalid backup JSON)", r.errorMessage)
        // The rejected backup, whose only entry 42 is not an object, leaves the earlier rows
        // untouched.
        assertEquals(listOf("ONLY"), vm.uiState.value.allTransactions.map { it.syncId })
    }

    @Test fun startNewMonthAddsOpeningEntryAndSwitchesMonth() {
        vm.setLanguage(AppLanguage.ENGLISH)
        vm.startNewMonth("2030-02", 5000.0, false, null)
        val s = state { it.activeMonthKey == "2030-02" && it.transactions.size == 1 }
        val open = s.transactions.single()
        assertEquals(listOf("INCOME", "opening_balance", "cash"), listOf(open.type, open.categoryId, open.paymentMethod))
        assertEquals(5000.0, open.amount, 0.0)
        // The note is in English because the language was set first. Passing the note as the
        // message shows it on failure.
        assertTrue(open.note, open.note.startsWith("Opening Balance (from "))
        val cal = Calendar.getInstance().apply { timeInMillis = open.timestamp }
        // The entry is timed at 08:00 local time on the first day of the new month.
        assertEquals(listOf(2030, Calendar.FEBRUARY, 1, 8), listOf(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY)))
        assertEquals("2030-02", s.selectedMonthKey)
        assertEquals(5000.0, s.cashBalance, 0.0)
        // The active month is written to the tracker_prefs file, not only held in the state.
        assertEquals("2030-02", ctx.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE).getString("active_month_key", null))
    }

    @Test fun formatMoneyFollowsCurrencyAndLanguage() {
        // In the default language the unit after the number is not MMK. 1234.5 shows as 1,234, so
        // the half is dropped, not rounded up.
        assertEquals("1,234 \u1000\u103b\u1015\u103a", vm.formatMoney(1234.5))
        vm.setLanguage(AppLanguage.ENGLISH)
        assertEquals("1,234,567 MMK", vm.formatMoney(1234567.0))
        // USD, EUR and SGD put their symbol before the number, with no space.
        vm.setCurrency("USD"); assertEquals("\$1,000", vm.formatMoney(1000.0))
        vm.setCurrency("EUR"); assertEquals("\u20ac1,000", vm.formatMoney(1000.0))
        vm.setCurrency("SGD"); assertEquals("S\$1,000", vm.formatMoney(1000.0))
        // JPY, like MMK, gets its code after the number.
        vm.setCurrency("JPY"); assertEquals("1,000 JPY", vm.formatMoney(1000.0))
    }
}
