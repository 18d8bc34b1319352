/*
 * Checks the Room database the app opens, used through TransactionRepository. Rows written by one
 * instance are read back by a fresh instance on the same file, and a month's budget is replaced
 * rather than added again. Before each test the singleton is dropped, so getDatabase opens a new
 * instance.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.TransactionRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The database as the app opens it: AppDatabase.getDatabase(context) -> TransactionRepository -> Room. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // The singleton outlives each test's app and database file; drop it so this test opens its own file.
    @Before fun freshSingleton() {
        // Sets the static INSTANCE field to null through reflection; the next getDatabase call
        // then builds a new database.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test fun savedRowsSurviveANewInstanceOnTheSameFile() = runBlocking {
        val first = AppDatabase.getDatabase(ctx)
        val repo = TransactionRepository(first.transactionDao())
        val transfer = TransactionEntity(type = "TRANSFER", amount = 10000.0, paymentMethod = "kpay",
            transferToWallet = "cash", transferFee = 200.0, note = "cash out", timestamp = 1_700_000_000_000L)
        val expense = TransactionEntity(amount = 2500.5, categoryId = "food", note = "lunch", timestamp = 1_700_000_100_000L)
        val id1 = repo.insert(transfer)
        val id2 = repo.insert(expense)
        // Inserts return the generated row id, so both ids are positive and distinct.
        assertTrue("new rows get their own ids: $id1, $id2", id1 > 0 && id2 > 0 && id1 != id2)
        repo.update(expense.copy(id = id2, amount = 3000.0))
        first.close()

        // Built directly by file name, bypassing the singleton, to show that the rows were stored
        // on disk.
        val second = Room.databaseBuilder(ctx, AppDatabase::class.java, "money_tracker_database").build()
        try {
            val rows = second.transactionDao().getAllTransactions().first()
            // Rows come back newest timestamp first: the edited expense, then the transfer, with
            // the expense's update kept.
            assertEquals(listOf(expense.copy(id = id2, amount = 3000.0), transfer.copy(id = id1)), rows)
            assertEquals(transfer.copy(id = id1), second.transactionDao().getTransactionBySyncId(transfer.syncId))
        } finally {
            second.close()
        }
    }

    @Test fun budgetOfAMonthIsReplacedNotDuplicated() = runBlocking {
        val db = AppDatabase.getDatabase(ctx)
        val repo = TransactionRepository(db.transactionDao())
        repo.setBudget(BudgetEntity("2025-03", 100000.0, "MMK"))
        // Same month key: the 250000 USD row replaces the first one.
        repo.setBudget(BudgetEntity("2025-03", 250000.0, "USD"))
        repo.setBudget(BudgetEntity("2025-04", 50000.0, "MMK"))

        assertEquals(BudgetEntity("2025-03", 250000.0, "USD"), repo.getBudgetForMonth("2025-03").first())
        assertEquals(BudgetEntity("2025-04", 50000.0, "MMK"), repo.getBudgetForMonth("2025-04").first())
        // A month without a budget yields null.
        assertNull(repo.getBudgetForMonth("2025-05").first())
        // Counts the stored rows directly, since the read above cannot reveal a duplicate.
        db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM budgets WHERE monthYearKey = ?", arrayOf("2025-03")).use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }
    }
}
