package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class TransactionDao_Impl(
  __db: RoomDatabase,
) : TransactionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTransactionEntity: EntityInsertAdapter<TransactionEntity>

  private val __insertAdapterOfBudgetEntity: EntityInsertAdapter<BudgetEntity>

  private val __deleteAdapterOfTransactionEntity: EntityDeleteOrUpdateAdapter<TransactionEntity>

  private val __updateAdapterOfTransactionEntity: EntityDeleteOrUpdateAdapter<TransactionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTransactionEntity = object : EntityInsertAdapter<TransactionEntity>() {
      // An id of 0 is written as NULL so SQLite assigns a new row id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `transactions` (`id`,`syncId`,`type`,`amount`,`categoryId`,`categoryNameEn`,`categoryNameMm`,`note`,`paymentMethod`,`transferToWallet`,`transferFee`,`currency`,`timestamp`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.syncId)
        statement.bindText(3, entity.type)
        statement.bindDouble(4, entity.amount)
        statement.bindText(5, entity.categoryId)
        statement.bindText(6, entity.categoryNameEn)
        statement.bindText(7, entity.categoryNameMm)
        statement.bindText(8, entity.note)
        statement.bindText(9, entity.paymentMethod)
        val _tmpTransferToWallet: String? = entity.transferToWallet
        if (_tmpTransferToWallet == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTransferToWallet)
        }
        statement.bindDouble(11, entity.transferFee)
        statement.bindText(12, entity.currency)
        statement.bindLong(13, entity.timestamp)
        statement.bindLong(14, entity.updatedAt)
      }
    }
    this.__insertAdapterOfBudgetEntity = object : EntityInsertAdapter<BudgetEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `budgets` (`monthYearKey`,`monthlyLimit`,`currency`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BudgetEntity) {
        statement.bindText(1, entity.monthYearKey)
        statement.bindDouble(2, entity.monthlyLimit)
        statement.bindText(3, entity.currency)
      }
    }
    this.__deleteAdapterOfTransactionEntity = object : EntityDeleteOrUpdateAdapter<TransactionEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `transactions` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfTransactionEntity = object : EntityDeleteOrUpdateAdapter<TransactionEntity>() {
      protected override fun createQuery(): String = "UPDATE OR REPLACE `transactions` SET `id` = ?,`syncId` = ?,`type` = ?,`amount` = ?,`categoryId` = ?,`categoryNameEn` = ?,`categoryNameMm` = ?,`note` = ?,`paymentMethod` = ?,`transferToWallet` = ?,`transferFee` = ?,`currency` = ?,`timestamp` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.syncId)
        statement.bindText(3, entity.type)
        statement.bindDouble(4, entity.amount)
        statement.bindText(5, entity.categoryId)
        statement.bindText(6, entity.categoryNameEn)
        statement.bindText(7, entity.categoryNameMm)
        statement.bindText(8, entity.note)
        statement.bindText(9, entity.paymentMethod)
        val _tmpTransferToWallet: String? = entity.transferToWallet
        if (_tmpTransferToWallet == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTransferToWallet)
        }
        statement.bindDouble(11, entity.transferFee)
        statement.bindText(12, entity.currency)
        statement.bindLong(13, entity.timestamp)
        statement.bindLong(14, entity.updatedAt)
        statement.bindLong(15, entity.id)
      }
    }
  }

  public override suspend fun insertTransaction(transaction: TransactionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTransactionEntity.insertAndReturnId(_connection, transaction)
    _result
  }

  public override suspend fun insertTransactions(transactions: List<TransactionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTransactionEntity.insert(_connection, transactions)
  }

  public override suspend fun insertOrUpdateBudget(budget: BudgetEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBudgetEntity.insert(_connection, budget)
  }

  public override suspend fun deleteTransaction(transaction: TransactionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTransactionEntity.handle(_connection, transaction)
  }

  public override suspend fun updateTransaction(transaction: TransactionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTransactionEntity.handle(_connection, transaction)
  }

  public override fun getAllTransactions(): Flow<List<TransactionEntity>> {
    val _sql: String = "SELECT * FROM transactions ORDER BY timestamp DESC, id DESC"
    return createFlow(__db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfCategoryNameEn: Int = getColumnIndexOrThrow(_stmt, "categoryNameEn")
        val _columnIndexOfCategoryNameMm: Int = getColumnIndexOrThrow(_stmt, "categoryNameMm")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfTransferToWallet: Int = getColumnIndexOrThrow(_stmt, "transferToWallet")
        val _columnIndexOfTransferFee: Int = getColumnIndexOrThrow(_stmt, "transferFee")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpCategoryNameEn: String
          _tmpCategoryNameEn = _stmt.getText(_columnIndexOfCategoryNameEn)
          val _tmpCategoryNameMm: String
          _tmpCategoryNameMm = _stmt.getText(_columnIndexOfCategoryNameMm)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpTransferToWallet: String?
          if (_stmt.isNull(_columnIndexOfTransferToWallet)) {
            _tmpTransferToWallet = null
          } else {
            _tmpTransferToWallet = _stmt.getText(_columnIndexOfTransferToWallet)
          }
          val _tmpTransferFee: Double
          _tmpTransferFee = _stmt.getDouble(_columnIndexOfTransferFee)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = TransactionEntity(_tmpId,_tmpSyncId,_tmpType,_tmpAmount,_tmpCategoryId,_tmpCategoryNameEn,_tmpCategoryNameMm,_tmpNote,_tmpPaymentMethod,_tmpTransferToWallet,_tmpTransferFee,_tmpCurrency,_tmpTimestamp,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getTransactionsBetween(startTime: Long, endTime: Long):
      Flow<List<TransactionEntity>> {
    val _sql: String = "SELECT * FROM transactions WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp DESC, id DESC"
    return createFlow(__db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endTime)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfCategoryNameEn: Int = getColumnIndexOrThrow(_stmt, "categoryNameEn")
        val _columnIndexOfCategoryNameMm: Int = getColumnIndexOrThrow(_stmt, "categoryNameMm")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfTransferToWallet: Int = getColumnIndexOrThrow(_stmt, "transferToWallet")
        val _columnIndexOfTransferFee: Int = getColumnIndexOrThrow(_stmt, "transferFee")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpCategoryNameEn: String
          _tmpCategoryNameEn = _stmt.getText(_columnIndexOfCategoryNameEn)
          val _tmpCategoryNameMm: String
          _tmpCategoryNameMm = _stmt.getText(_columnIndexOfCategoryNameMm)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpTransferToWallet: String?
          if (_stmt.isNull(_columnIndexOfTransferToWallet)) {
            _tmpTransferToWallet = null
          } else {
            _tmpTransferToWallet = _stmt.getText(_columnIndexOfTransferToWallet)
          }
          val _tmpTransferFee: Double
          _tmpTransferFee = _stmt.getDouble(_columnIndexOfTransferFee)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = TransactionEntity(_tmpId,_tmpSyncId,_tmpType,_tmpAmount,_tmpCategoryId,_tmpCategoryNameEn,_tmpCategoryNameMm,_tmpNote,_tmpPaymentMethod,_tmpTransferToWallet,_tmpTransferFee,_tmpCurrency,_tmpTimestamp,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getTransactionsByType(type: String): Flow<List<TransactionEntity>> {
    val _sql: String = "SELECT * FROM transactions WHERE type = ? ORDER BY timestamp DESC, id DESC"
    return createFlow(__db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfCategoryNameEn: Int = getColumnIndexOrThrow(_stmt, "categoryNameEn")
        val _columnIndexOfCategoryNameMm: Int = getColumnIndexOrThrow(_stmt, "categoryNameMm")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfTransferToWallet: Int = getColumnIndexOrThrow(_stmt, "transferToWallet")
        val _columnIndexOfTransferFee: Int = getColumnIndexOrThrow(_stmt, "transferFee")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpCategoryNameEn: String
          _tmpCategoryNameEn = _stmt.getText(_columnIndexOfCategoryNameEn)
          val _tmpCategoryNameMm: String
          _tmpCategoryNameMm = _stmt.getText(_columnIndexOfCategoryNameMm)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpTransferToWallet: String?
          if (_stmt.isNull(_columnIndexOfTransferToWallet)) {
            _tmpTransferToWallet = null
          } else {
            _tmpTransferToWallet = _stmt.getText(_columnIndexOfTransferToWallet)
          }
          val _tmpTransferFee: Double
          _tmpTransferFee = _stmt.getDouble(_columnIndexOfTransferFee)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = TransactionEntity(_tmpId,_tmpSyncId,_tmpType,_tmpAmount,_tmpCategoryId,_tmpCategoryNameEn,_tmpCategoryNameMm,_tmpNote,_tmpPaymentMethod,_tmpTransferToWallet,_tmpTransferFee,_tmpCurrency,_tmpTimestamp,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTransactionById(id: Long): TransactionEntity? {
    val _sql: String = "SELECT * FROM transactions WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfCategoryNameEn: Int = getColumnIndexOrThrow(_stmt, "categoryNameEn")
        val _columnIndexOfCategoryNameMm: Int = getColumnIndexOrThrow(_stmt, "categoryNameMm")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfTransferToWallet: Int = getColumnIndexOrThrow(_stmt, "transferToWallet")
        val _columnIndexOfTransferFee: Int = getColumnIndexOrThrow(_stmt, "transferFee")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: TransactionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpCategoryNameEn: String
          _tmpCategoryNameEn = _stmt.getText(_columnIndexOfCategoryNameEn)
          val _tmpCategoryNameMm: String
          _tmpCategoryNameMm = _stmt.getText(_columnIndexOfCategoryNameMm)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpTransferToWallet: String?
          if (_stmt.isNull(_columnIndexOfTransferToWallet)) {
            _tmpTransferToWallet = null
          } else {
            _tmpTransferToWallet = _stmt.getText(_columnIndexOfTransferToWallet)
          }
          val _tmpTransferFee: Double
          _tmpTransferFee = _stmt.getDouble(_columnIndexOfTransferFee)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = TransactionEntity(_tmpId,_tmpSyncId,_tmpType,_tmpAmount,_tmpCategoryId,_tmpCategoryNameEn,_tmpCategoryNameMm,_tmpNote,_tmpPaymentMethod,_tmpTransferToWallet,_tmpTransferFee,_tmpCurrency,_tmpTimestamp,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTransactionBySyncId(syncId: String): TransactionEntity? {
    val _sql: String = "SELECT * FROM transactions WHERE syncId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfCategoryNameEn: Int = getColumnIndexOrThrow(_stmt, "categoryNameEn")
        val _columnIndexOfCategoryNameMm: Int = getColumnIndexOrThrow(_stmt, "categoryNameMm")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfTransferToWallet: Int = getColumnIndexOrThrow(_stmt, "transferToWallet")
        val _columnIndexOfTransferFee: Int = getColumnIndexOrThrow(_stmt, "transferFee")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: TransactionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpCategoryNameEn: String
          _tmpCategoryNameEn = _stmt.getText(_columnIndexOfCategoryNameEn)
          val _tmpCategoryNameMm: String
          _tmpCategoryNameMm = _stmt.getText(_columnIndexOfCategoryNameMm)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpTransferToWallet: String?
          if (_stmt.isNull(_columnIndexOfTransferToWallet)) {
            _tmpTransferToWallet = null
          } else {
            _tmpTransferToWallet = _stmt.getText(_columnIndexOfTransferToWallet)
          }
          val _tmpTransferFee: Double
          _tmpTransferFee = _stmt.getDouble(_columnIndexOfTransferFee)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = TransactionEntity(_tmpId,_tmpSyncId,_tmpType,_tmpAmount,_tmpCategoryId,_tmpCategoryNameEn,_tmpCategoryNameMm,_tmpNote,_tmpPaymentMethod,_tmpTransferToWallet,_tmpTransferFee,_tmpCurrency,_tmpTimestamp,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getBudgetForMonth(monthYearKey: String): Flow<BudgetEntity?> {
    val _sql: String = "SELECT * FROM budgets WHERE monthYearKey = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("budgets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, monthYearKey)
        val _columnIndexOfMonthYearKey: Int = getColumnIndexOrThrow(_stmt, "monthYearKey")
        val _columnIndexOfMonthlyLimit: Int = getColumnIndexOrThrow(_stmt, "monthlyLimit")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _result: BudgetEntity?
        if (_stmt.step()) {
          val _tmpMonthYearKey: String
          _tmpMonthYearKey = _stmt.getText(_columnIndexOfMonthYearKey)
          val _tmpMonthlyLimit: Double
          _tmpMonthlyLimit = _stmt.getDouble(_columnIndexOfMonthlyLimit)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          _result = BudgetEntity(_tmpMonthYearKey,_tmpMonthlyLimit,_tmpCurrency)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteTransactionById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transactions WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteTransactionBySyncId(syncId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transactions WHERE syncId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, syncId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteAllTransactions(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transactions"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteTransactionsBetween(startTime: Long, endTime: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transactions WHERE timestamp >= ? AND timestamp <= ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, startTime)
      _argIndex = 2
      _stmt.bindLong(_argIndex, endTime)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
