/*
 * Supplies the concrete Room database behind AppDatabase: an open delegate that creates, drops and
 * checks the transactions and budgets tables, an invalidation tracker for both tables, and a
 * lazily built TransactionDao_Impl. Room drives the delegate. On a fresh file it runs
 * createAllTables, on every open it starts invalidation tracking, and after creation or migration
 * onValidateSchema compares the live tables with the column lists here. The CREATE statements, the
 * TableInfo expectations and the IDENTITY hash therefore have to change together.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/** Hand-written in the style of Room 2.7's generated AppDatabase_Impl (no room-compiler in the build). */
class AppDatabase_Impl : AppDatabase() {
    /**
     * Built on the first transactionDao() call; later calls get the same DAO.
     */
    private val _transactionDao: Lazy<TransactionDao> = lazy { TransactionDao_Impl(this) }

    /**
     * Schema version 1, with IDENTITY given as both the identity hash and the legacy hash; on
     * open, Room compares these with the hash stored in room_master_table.
     */
    override fun createOpenDelegate(): RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY, IDENTITY) {
        override fun createAllTables(connection: SQLiteConnection) {
            // Column names, types and nullability must match columnsTransactions in
            // onValidateSchema exactly; transferToWallet is the only nullable column.
            connection.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncId` TEXT NOT NULL, `type` TEXT NOT NULL, `amount` REAL NOT NULL, `categoryId` TEXT NOT NULL, `categoryNameEn` TEXT NOT NULL, `categoryNameMm` TEXT NOT NULL, `note` TEXT NOT NULL, `paymentMethod` TEXT NOT NULL, `transferToWallet` TEXT, `transferFee` REAL NOT NULL, `currency` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
            connection.execSQL("CREATE TABLE IF NOT EXISTS `budgets` (`monthYearKey` TEXT NOT NULL, `monthlyLimit` REAL NOT NULL, `currency` TEXT NOT NULL, PRIMARY KEY(`monthYearKey`))")
            connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            // Stores the identity hash at creation so later opens have a value to compare.
            connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY')")
        }
        // Drops only the two data tables; room_master_table is left in place.
        override fun dropAllTables(connection: SQLiteConnection) {
            connection.execSQL("DROP TABLE IF EXISTS `transactions`")
            connection.execSQL("DROP TABLE IF EXISTS `budgets`")
        }
        override fun onCreate(connection: SQLiteConnection) {}
        // Starting the tracker on each open lets it record writes to both tables, which observing
        // queries rely on to re-run.
        override fun onOpen(connection: SQLiteConnection) { internalInitInvalidationTracker(connection) }
        override fun onPreMigrate(connection: SQLiteConnection) { dropFtsSyncTriggers(connection) }
        override fun onPostMigrate(connection: SQLiteConnection) {}
        // Each expected table is read back from the live database and compared; the first mismatch
        // ends the check with a message showing both sides.
        override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
            // TableInfo.Column arguments are name, SQL type, not-null flag, primary-key position
            // (1 for id, 0 for the rest) and default value.
            val columnsTransactions = mutableMapOf(
                "id" to TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
                "syncId" to TableInfo.Column("syncId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "type" to TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "amount" to TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "categoryId" to TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "categoryNameEn" to TableInfo.Column("categoryNameEn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "categoryNameMm" to TableInfo.Column("categoryNameMm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "note" to TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "paymentMethod" to TableInfo.Column("paymentMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "transferToWallet" to TableInfo.Column("transferToWallet", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "transferFee" to TableInfo.Column("transferFee", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "currency" to TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "timestamp" to TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            )
            // The empty sets mean the table is expected to have no foreign keys and no indices.
            val infoTransactions = TableInfo("transactions", columnsTransactions, mutableSetOf(), mutableSetOf())
            val existingTransactions = TableInfo.read(connection, "transactions")
            // A failed ValidationResult makes Room refuse to open the database and report this
            // text.
            if (infoTransactions != existingTransactions) {
                return ValidationResult(false, "transactions(com.example.data.local.TransactionEntity).\n Expected:\n$infoTransactions\n Found:\n$existingTransactions")
            }
            // The budgets table is keyed by monthYearKey alone, so writing the same month again
            // replaces that month's row.
            val columnsBudgets = mutableMapOf(
                "monthYearKey" to TableInfo.Column("monthYearKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
                "monthlyLimit" to TableInfo.Column("monthlyLimit", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "currency" to TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            )
            val infoBudgets = TableInfo("budgets", columnsBudgets, mutableSetOf(), mutableSetOf())
            val existingBudgets = TableInfo.read(connection, "budgets")
            if (infoBudgets != existingBudgets) {
                return ValidationResult(false, "budgets(com.example.data.local.BudgetEntity).\n Expected:\n$infoBudgets\n Found:\n$existingBudgets")
            }
            return ValidationResult(true, null)
        }
    }

    /**
     * Tracks writes to just these two tables; the empty maps declare no shadow tables and no
     * views.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "transactions", "budgets")

    /**
     * The false argument says there are no foreign keys to handle while the two tables are
     * cleared.
     */
    override fun clearAllTables() { performClear(false, "transactions", "budgets") }

    /**
     * Room checks at build time that every converter class TransactionDao_Impl lists for
     * TransactionDao has been supplied.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        mapOf(TransactionDao::class to TransactionDao_Impl.getRequiredConverters())
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()
    /**
     * No auto-migrations: there is no spec class and nothing is created here.
     */
    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

    override fun transactionDao(): TransactionDao = _transactionDao.value

    /**
     * One constant serves as both hashes and as the value written into room_master_table, so the
     * three always agree.
     */
    private companion object { const val IDENTITY = "3f6c2b1e9a4d7c8e5b0a1d2c3e4f5a6b" }
}
