/*
 * Holds one Room database file, stock_database, for the whole process; StockEntity is its only
 * table and stockDao() its only access point. getDatabase builds the database lazily with a
 * double-checked lock and the application context, so no Activity is retained.
 * fallbackToDestructiveMigration drops and recreates the tables on a version change, losing stored
 * stocks.
 */
package com.example.stockdanmaku.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 股票数据库
 */
@Database(entities = [StockEntity::class], version = 1, exportSchema = false)
abstract class StockDatabase : RoomDatabase() {
    
    abstract fun stockDao(): StockDao
    
    companion object {
        @Volatile
        private var INSTANCE: StockDatabase? = null
        
        fun getDatabase(context: Context): StockDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock: another thread may have built it meanwhile.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    StockDatabase::class.java,
                    "stock_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
