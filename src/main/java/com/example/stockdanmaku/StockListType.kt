package com.example.stockdanmaku

/**
 * 股票列表类型标记类
 * 
 * 用于Gson类型适配器，避免类型擦除问题
 */
class StockListType : com.google.gson.reflect.TypeToken<List<Stock>>()
