/*
 * Room access to stock_table. The keyword search matches a substring of code, name, pinyin
 * initials or sector, ranks the hits and returns at most 50. The other methods insert with
 * replace-on-same-code, count rows, read the newest update_time, or clear the table. updateStocks
 * runs the clear and the bulk insert as one transaction, so if the insert fails the old rows are
 * rolled back instead of being left empty.
 */
package com.example.stockdanmaku.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * 股票数据访问对象
 * 支持拼音查询、名称查询、代码查询
 */
@Dao
interface StockDao {
    
    /**
     * 搜索股票（支持拼音首字母、名称、代码模糊搜索）
     */
    @Query("""
        SELECT * FROM stock_table 
        WHERE code LIKE '%' || :keyword || '%' 
           OR name LIKE '%' || :keyword || '%' 
           OR pinyin_initial LIKE '%' || :keyword || '%'
           OR sector LIKE '%' || :keyword || '%'
        ORDER BY 
            CASE WHEN code LIKE :keyword || '%' THEN 1
                 WHEN code LIKE '%' || :keyword || '%' THEN 2
                 WHEN name LIKE :keyword || '%' THEN 3
                 WHEN pinyin_initial LIKE :keyword || '%' THEN 4
                 ELSE 5
            END,
            code
        LIMIT 50
    """)
    /**
     * Ranking example for keyword "600": code 600519.SH ranks 1 (prefix), 000600.SZ ranks 2
     * (inside code), and a sector-only match ranks 5; ties sort by code. An empty keyword matches
     * every row, so the first 50 by code come back. A % or _ inside the keyword acts as a
     * wildcard.
     */
    suspend fun searchStocks(keyword: String): List<StockEntity>
    
    /**
     * 搜索股票（同步版本）
     */
    @Query("""
        SELECT * FROM stock_table 
        WHERE code LIKE '%' || :keyword || '%' 
           OR name LIKE '%' || :keyword || '%' 
           OR pinyin_initial LIKE '%' || :keyword || '%'
           OR sector LIKE '%' || :keyword || '%'
        ORDER BY 
            CASE WHEN code LIKE :keyword || '%' THEN 1
                 WHEN code LIKE '%' || :keyword || '%' THEN 2
                 WHEN name LIKE :keyword || '%' THEN 3
                 WHEN pinyin_initial LIKE :keyword || '%' THEN 4
                 ELSE 5
            END,
            code
        LIMIT 50
    """)
    /**
     * Runs the same SQL as a blocking call; without allowMainThreadQueries on the builder, Room
     * refuses it on the main thread.
     */
    fun searchStocksSync(keyword: String): List<StockEntity>
    
    /**
     * 获取所有股票
     */
    @Query("SELECT * FROM stock_table ORDER BY code")
    suspend fun getAllStocks(): List<StockEntity>
    
    /**
     * 批量插入股票
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStocks(stocks: List<StockEntity>)
    
    /**
     * 插入单个股票
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStock(stock: StockEntity)
    
    /**
     * 清空所有股票
     */
    @Query("DELETE FROM stock_table")
    suspend fun deleteAll()
    
    /**
     * 获取股票总数
     */
    @Query("SELECT COUNT(*) FROM stock_table")
    suspend fun getStockCount(): Int
    
    /**
     * 获取最后更新时间
     */
    @Query("SELECT MAX(update_time) FROM stock_table")
    suspend fun getLastUpdateTime(): Long?
    
    /**
     * 批量更新（先删除再插入）
     */
    @Transaction
    suspend fun updateStocks(stocks: List<StockEntity>) {
        // Because insert uses REPLACE, if the list holds the same code twice, the later entry is
        // the one kept.
        deleteAll()
        insertStocks(stocks)
    }
}
