/*
 * Keeps one process-wide Room database; getDatabase builds it on first use from the application
 * context and returns that same instance afterwards.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class AppDatabase : RoomDatabase() {
    abstract fun transactionDao(): TransactionDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The second null check inside the lock stops two threads that both passed the first
            // check from building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "money_tracker_database"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
