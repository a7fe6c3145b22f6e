package com.example.stockdanmaku.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 股票实体类
 * 支持拼音首字母模糊查询
 */
@Entity(tableName = "stock_table")
data class StockEntity(
    @PrimaryKey
    @ColumnInfo(name = "code")
    val code: String,           // 股票代码（如 000001.SZ）
    
    @ColumnInfo(name = "name")
    val name: String,           // 股票名称（如 平安银行）
    
    @ColumnInfo(name = "pinyin_initial")
    val pinyinInitial: String,  // 拼音首字母（如 payx）
    
    @ColumnInfo(name = "sector")
    val sector: String = "",    // 所属板块（如 银行、白酒）
    
    @ColumnInfo(name = "update_time")
    val updateTime: Long = System.currentTimeMillis()
)
