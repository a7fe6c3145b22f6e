/*
 * Supplies stock search and real-time quotes to the rest of the app from one singleton. It
 * combines a small built-in table of codes, names and pinyin initials with HTTP calls to a
 * backend. A search first turns a keyword into StockItem entries, from either the local table or
 * the backend's fuzzy search, and searchStocks then turns those items into StockData by a batch
 * quote request. Quotes fetched in batch or singly are stored with a timestamp in stockCache,
 * which getStockData reads for up to three seconds. Failures are mostly logged and turned into
 * empty lists, empty maps or null, but searchFromBackend rethrows so that its callers choose the
 * fallback.
 */
package com.example.stockdanmaku

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

object StockApiManager {
    /**
     * Built-in table keyed by six-digit code without exchange prefix; it backs the local searches
     * and the placeholder quotes in getBatchStockData. mutableMapOf keeps insertion order, so
     * local results come out in this order.
     */
    private val stockNameMap = mutableMapOf(
        "000858" to "五粮液",
        "600519" to "贵州茅台",
        "000001" to "平安银行",
        "601318" to "中国平安",
        "600000" to "浦发银行",
        "159915" to "创业板ETF",
        "510050" to "上证50ETF",
        "510300" to "沪深300ETF",
        "510500" to "中证500ETF",
        "600316" to "洪都航空"
    )
    
    /**
     * Uppercase initials per code, matched against the uppercased keyword, so "pa" finds 000001
     * and 601318. Keys should match stockNameMap; a code missing there falls back to showing the
     * code itself as the name.
     */
    private val stockPinyinMap = mutableMapOf(
        "000858" to "WLY", // 五粮液
        "600519" to "GZMT", // 贵州茅台
        "000001" to "PAYH", // 平安银行
        "601318" to "ZGPA", // 中国平安
        "600000" to "PFYH", // 浦发银行
        "159915" to "CYBETF", // 创业板ETF
        "510050" to "SZ50ETF", // 上证50ETF
        "510300" to "HS300ETF", // 沪深300ETF
        "510500" to "ZZ500ETF", // 中证500ETF
        "600316" to "HDHK" // 洪都航空
    )

    // 批量获取股票数据缓存，避免同一时间内重复请求
    private val stockCache = java.util.concurrent.ConcurrentHashMap<String, Pair<StockData, Long>>()
    /**
     * Age in milliseconds up to which getStockData still accepts a cached entry; getBatchStockData
     * writes entries but never reads them.
     */
    private const val CACHE_DURATION = 3000L // 缓存 3 秒
    
    // 搜索节流机制
    private var lastSearchTime = 0L
    /**
     * Together with lastSearchTime and lastSearchResult, this holds only the item list of the last
     * search that found something, not its quotes, and the three fields are shared by all callers.
     */
    private var lastSearchKeyword = ""
    private var lastSearchResult: List<StockItem> = emptyList()

    /**
     * 后端API地址
     */
    private const val API_BASE_URL = "https://backend.example/api" // 生产环境后端地址

    /**
     * Shared client whose connect and read timeouts are both 10 seconds, after which the call
     * throws and the callers' catch blocks take over.
     */
    private val okHttpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /**
     * Local matches win over the backend: the backend is asked only when the local table has
     * nothing. Any exception, including one rethrown by searchFromBackend, ends in an empty list.
     */
    suspend fun searchStocks(keyword: String): List<StockData> {
        try {
            // 简单节流：如果关键词相同且时间间隔小于 3 秒，使用缓存
            if (keyword == lastSearchKeyword && System.currentTimeMillis() - lastSearchTime < 3000L) {
                // A repeat of the same keyword within 3000 ms skips the search, but
                // getStockDataFromItems still requests fresh quotes, so the throttle saves the
                // search step, not the quote request.
                return getStockDataFromItems(lastSearchResult)
            }
            
            // 先本地搜索
            val localStockItems = searchStockItems(keyword)
            
            if (localStockItems.isNotEmpty()) {
                // 更新缓存
                lastSearchKeyword = keyword
                lastSearchResult = localStockItems
                lastSearchTime = System.currentTimeMillis()
                return getStockDataFromItems(localStockItems)
            }
            
            // 本地找不到，请求后端搜索
            Log.d("StockApiManager", "Local search empty, querying backend API for: $keyword")
            val backendItems = searchFromBackend(keyword)
            // An empty backend result is not remembered, so the same keyword is queried again next
            // time.
            if (backendItems.isEmpty()) return emptyList()
            
            // 更新缓存
            lastSearchKeyword = keyword
            lastSearchResult = backendItems
            lastSearchTime = System.currentTimeMillis()
            return getStockDataFromItems(backendItems)
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }
    
    /**
     * Two passes capped at 10 items in total: a code or name substring match first, then pinyin
     * initials for codes not yet added. An empty keyword matches every entry because every string
     * contains "".
     */
    private suspend fun searchStockItems(keyword: String): List<StockItem> = withContext(Dispatchers.IO) {
        val result = mutableListOf<StockItem>()
        
        // 本地检索上限 10 条
        val localLimit = 10
        // Only the pinyin pass uses the uppercased form; codes and names are matched against the
        // keyword as typed.
        val keywordUpper = keyword.uppercase()
        
        // 搜索本地数据
        for ((code, name) in stockNameMap) {
            if (code.contains(keyword) || name.contains(keyword)) {
                val fullCode = getFullCode(code)
                result.add(StockItem(code, name, fullCode))
                if (result.size >= localLimit) break
            }
        }
        
        // 拼音搜索
        if (result.size < localLimit) {
            for ((code, pinyin) in stockPinyinMap) {
                if (pinyin.contains(keywordUpper)) {
                    // Skips codes already found by code or name, so each code appears once.
                    if (!result.any { it.code == code }) {
                        val name = stockNameMap[code] ?: code
                        val fullCode = getFullCode(code)
                        result.add(StockItem(code, name, fullCode))
                        if (result.size >= localLimit) break
                    }
                }
            }
        }
        
        Log.d("StockApiManager", "Search result for '$keyword': $result")
        result
    }
    
    /**
     * Adds the exchange prefix by checking leading digits in this order: for example, "600519"
     * becomes "sh600519", "510300" becomes "sh510300", "159915" becomes "sz159915" and a code
     * starting "920" gets "bj". A code matching no rule, including non-numeric input, gets "sz".
     */
    private fun getFullCode(code: String): String {
        return when {
            code.startsWith("6") || code.startsWith("900") -> "sh$code"
            code.startsWith("51") || code.startsWith("58") -> "sh$code"
            code.startsWith("0") || code.startsWith("3") || code.startsWith("200") -> "sz$code"
            code.startsWith("159") -> "sz$code"
            code.startsWith("920") -> "bj$code"
            else -> "sz$code"
        }
    }

    /**
     * 模糊搜索股票，支持股票代码、拼音和中文名称
     */
    suspend fun fuzzySearchStocks(keyword: String, context: Context): List<StockItem> = withContext(Dispatchers.IO) {
        // Goes to the backend first; only an exception from searchFromBackend triggers the local
        // fallback. A non-successful or empty response gives an empty list with no fallback.
        try {
            Log.d("StockApiManager", "=== 开始搜索股票: $keyword ===")
            // 直接调用后端 HTTP 获取搜索结果
            val result = searchFromBackend(keyword)
            Log.d("StockApiManager", "搜索完成，共找到 ${result.size} 个结果")
            result
        } catch (e: Exception) {
            Log.e("StockApiManager", "Error in fuzzy search: ${e.message}", e)
            // 如果后端请求失败，退回本地搜索
            fuzzySearchStocksLocal(keyword)
        }
    }
    
    /**
     * Strips any leading letters, so "sh600519" becomes "600519" and "600519" stays unchanged.
     */
    fun getPureCode(code: String): String {
        return code.replace(Regex("^[a-zA-Z]+"), "")
    }
    
    /**
     * True when at least one character falls in one of the CJK blocks that isChinese checks.
     */
    private fun containsChinese(text: String): Boolean {
        return text.any { it.isChinese() }
    }
    
    /**
     * Checks only the basic unified, compatibility and Extension A blocks; CJK punctuation and
     * later extension blocks give false.
     */
    private fun Char.isChinese(): Boolean {
        val block = Character.UnicodeBlock.of(this)
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
            block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
    }

    /**
     * 从后端API搜索股票
     */
    private suspend fun searchFromBackend(keyword: String): List<StockItem> = withContext(Dispatchers.IO) {
        try {
            // The keyword is URL-encoded as UTF-8 so that Chinese text and spaces can be sent in
            // the query string.
            val url = "$API_BASE_URL/stock/search/fuzzy?keyword=${java.net.URLEncoder.encode(keyword, "UTF-8")}"
            val request = okhttp3.Request.Builder()
                .url(url)
                .get()
                .build()
                
            val response = okHttpClient.newCall(request).execute()
            // Reading the body as a string consumes it; an absent body is treated as empty text.
            val responseBody = response.body?.string() ?: ""
            
            // A non-2xx status or an empty body gives an empty list rather than an exception, so
            // fuzzySearchStocks then returns nothing instead of using local search.
            if (response.isSuccessful && responseBody.isNotEmpty()) {
                val jsonArray = org.json.JSONArray(responseBody)
                val stockItems = mutableListOf<StockItem>()
                
                // All of code, name, price, change and changePercent are required. One bad element
                // throws, and the exception reaches the caller like a network failure. fullCode is
                // derived locally, not read from the response.
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val code = jsonObject.getString("code")
                    val name = jsonObject.getString("name")
                    val fullCode = getFullCode(code)
                    val price = jsonObject.getDouble("price")
                    val change = jsonObject.getDouble("change")
                    val changePercent = jsonObject.getDouble("changePercent")
                    
                    stockItems.add(StockItem(
                        code = code,
                        name = name,
                        fullCode = fullCode,
                        price = price,
                        change = change,
                        changePercent = changePercent
                    ))
                }
                
                Log.d("StockApiManager", "Found ${stockItems.size} stocks from backend")
                stockItems
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("StockApiManager", "Error searching from backend: ${e.message}", e)
            // Rethrown so that fuzzySearchStocks falls back to the local search.
            throw e
        }
    }

    /**
     * 本地模糊搜索股票（作为备选方案）
     */
    private fun fuzzySearchStocksLocal(keyword: String): List<StockItem> {
        // Collects in three passes: code matches, then name matches, then pinyin matches, each
        // skipping codes already present, so code hits always come before name hits. Unlike
        // searchStockItems, it caps the result only after collecting, keeping the first 20.
        val result = mutableListOf<StockItem>()
        val keywordUpper = keyword.uppercase()
        
        // 搜索本地数据
        stockNameMap.forEach { (code, name) ->
            if (code.contains(keyword)) {
                val fullCode = getFullCode(code)
                result.add(StockItem(code, name, fullCode))
            }
        }
        
        stockNameMap.forEach { (code, name) ->
            if (name.contains(keyword)) {
                if (!result.any { it.code == code }) {
                    val fullCode = getFullCode(code)
                    result.add(StockItem(code, name, fullCode))
                }
            }
        }
        
        stockPinyinMap.forEach { (code, pinyin) ->
            if (pinyin.contains(keywordUpper)) {
                if (!result.any { it.code == code }) {
                    val name = stockNameMap[code] ?: code
                    val fullCode = getFullCode(code)
                    result.add(StockItem(code, name, fullCode))
                }
            }
        }
        
        Log.d("StockApiManager", "Local fuzzy search result for '$keyword': $result")
        return result.take(20)
    }

    /**
     * Quotes come from one batch POST, and each result is stored in stockCache with the current
     * time. If the backend gives nothing, including after a failure swallowed by
     * getStockDataWithBackend, codes in stockNameMap get placeholder quotes with zero price,
     * change and percent and an empty time. Other codes are left out.
     */
    suspend fun getBatchStockData(stockCodes: List<String>): Map<String, StockData> {
        Log.d("StockApiManager", "=== getBatchStockData called with codes: $stockCodes ===")
        return withContext(Dispatchers.IO) {
            Log.d("StockApiManager", "Starting batch stock data fetch")
            try {
                // 获取所有股票数据
                Log.d("StockApiManager", "Fetching data for all codes: $stockCodes")
                
                // 调用后端API获取实时数据
                val backendData = getStockDataWithBackend(stockCodes)
                val dataMap = mutableMapOf<String, StockData>()
                
                if (backendData.isNotEmpty()) {
                    Log.d("StockApiManager", "Got data from backend API: $backendData")
                    // 更新缓存和结果
                    backendData.forEach { (code, stockData) ->
                        stockCache[code] = Pair(stockData, System.currentTimeMillis())
                        dataMap[code] = stockData
                        Log.d("StockApiManager", "Updated data for $code: $stockData")
                    }
                } else {
                    // 如果后端API返回空数据，使用默认值
                    Log.d("StockApiManager", "Backend API returned empty data")
                    // Placeholders are not written to stockCache, so getStockData never returns
                    // them.
                    stockCodes.forEach { code ->
                        if (stockNameMap.containsKey(code)) {
                            val name = stockNameMap[code] ?: code
                            dataMap[code] = StockData(code, name, 0.0, 0.0, 0.0, "")
                            Log.d("StockApiManager", "Generated default data for $code: $name")
                        }
                    }
                }
                
                // 返回所有股票的数据
                Log.d("StockApiManager", "Final result size: ${dataMap.size}, codes: ${dataMap.keys}")
                Log.d("StockApiManager", "Batch stock data fetch completed")
                dataMap
            } catch (e: Exception) {
                Log.e("StockApiManager", "Error in getBatchStockData: ${e.message}", e)
                // 返回空数据而不是默认数据
                emptyMap()
            }
        }
    }
    


    /**
     * Returns only requested codes that appear in the response, keyed exactly as requested. Any
     * exception gives an empty map, which getBatchStockData treats the same as an empty response.
     */
    private suspend fun getStockDataWithBackend(stockCodes: List<String>): Map<String, StockData> {
        return withContext(Dispatchers.IO) {
            try {
                Log.d("StockApiManager", "Getting stock data with backend API for codes: $stockCodes")
                val stockDataMap = mutableMapOf<String, StockData>()
                
                if (stockCodes.isEmpty()) {
                    Log.d("StockApiManager", "Stock codes list is empty, returning empty map")
                    return@withContext stockDataMap
                }
                
                // 构建请求体
                val requestBody = """["${stockCodes.joinToString("\",\"")}"]"""
                val url = "$API_BASE_URL/stock/realtime/batch"
                Log.d("StockApiManager", "Batch Data URL: $url")
                // The body is a JSON array of strings built by joining, so listOf("600519",
                // "000001") becomes ["600519","000001"].
                Log.d("StockApiManager", "Request body: $requestBody")
                
                val request = okhttp3.Request.Builder()
                    .url(url)
                    .post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                
                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""
                
                Log.d("StockApiManager", "Response status code: ${response.code}")
                Log.d("StockApiManager", "Response body length: ${responseBody.length}")
                
                // The status code is only logged, and any non-empty body is parsed; a body that is
                // not a JSON array parses to an empty map.
                if (responseBody.isNotEmpty()) {
                    Log.d("StockApiManager", "Backend API Batch Response: $responseBody")
                    // 解析后端返回的数据
                    val parsedData = parseBackendQuoteResult(responseBody)
                    // Because parseBackendQuoteResult also stores each quote under its prefix-free
                    // code, a request for "600519" matches a response entry for "sh600519".
                    Log.d("StockApiManager", "Backend result size: ${parsedData.size}")
                    Log.d("StockApiManager", "Backend result keys: ${parsedData.keys}")
                    
                    // 只添加返回的数据，不添加默认数据
                    stockCodes.forEach { code ->
                        if (parsedData.containsKey(code)) {
                            val stockData = parsedData[code]
                            if (stockData != null) {
                                stockDataMap[code] = stockData
                                Log.d("StockApiManager", "Got data for $code: ${stockData.name}, ${stockData.price}, ${stockData.changePercent}%")
                            } else {
                                Log.d("StockApiManager", "Stock data is null for code: $code")
                            }
                        } else {
                            Log.d("StockApiManager", "Code not found in backend result: $code")
                        }
                    }
                } else {
                    Log.d("StockApiManager", "Response body is empty")
                }
                
                Log.d("StockApiManager", "Final result size: ${stockDataMap.size}")
                
                Log.d("StockApiManager", "Parsed Backend Stock Data: $stockDataMap")
                stockDataMap
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("StockApiManager", "Backend API Error: ${e.message}")
                // 返回空数据而不是默认数据
                emptyMap()
            }
        }
    }



    /**
     * 辅助方法：从 StockItem 列表获取 StockData 列表
     */
    private suspend fun getStockDataFromItems(stockItems: List<StockItem>): List<StockData> {
        // The result keeps the order of stockItems and drops items with no quote in the returned
        // map.
        val stockCodes = stockItems.map { it.code }
        val dataMap = getBatchStockData(stockCodes)
        return stockItems.mapNotNull { item ->
            dataMap[item.code]
        }
    }
    
    /**
     * Returns a cached quote when its age is at most CACHE_DURATION: for an entry stored at 1000
     * ms, a read at 4000 ms hits and one at 4001 ms goes to the backend. A failed refresh returns
     * null and leaves the old entry in place.
     */
    suspend fun getStockData(stockCode: String): StockData? {
        // 优先从缓存获取
        stockCache[stockCode]?.let { (data, timestamp) ->
            if (System.currentTimeMillis() - timestamp <= CACHE_DURATION) {
                return data
            }
        }
        
        return withContext(Dispatchers.IO) {
            // 使用后端API获取数据
            val stockData = getStockDataWithBackendSingle(stockCode)
            
            // 更新缓存
            if (stockData != null) {
                // Only successful quotes are cached, under the code as passed in, not the code in
                // the response.
                stockCache[stockCode] = Pair(stockData, System.currentTimeMillis())
            }
            stockData
        }
    }
    


    private suspend fun getStockDataWithBackendSingle(stockCode: String): StockData? {
        return withContext(Dispatchers.IO) {
            try {
                Log.d("StockApiManager", "Getting stock data with backend API for code: $stockCode")
                
                // 构建请求URL
                val url = "$API_BASE_URL/stock/realtime/$stockCode"
                // The code is placed into the path as given, without encoding or prefix handling.
                Log.d("StockApiManager", "Single Data URL: $url")
                val request = okhttp3.Request.Builder()
                    .url(url)
                    .build()
                
                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""
                
                Log.d("StockApiManager", "Response status code: ${response.code}")
                Log.d("StockApiManager", "Response body length: ${responseBody.length}")
                
                // As in the batch call, the status is not checked; an error body without the
                // required fields fails parsing and yields null.
                if (responseBody.isNotEmpty()) {
                    Log.d("StockApiManager", "Backend API Single Response: $responseBody")
                    // 解析后端返回的数据
                    val stockData = parseBackendSingleQuoteResult(responseBody, stockCode)
                    
                    if (stockData != null) {
                        Log.d("StockApiManager", "Got data for $stockCode: ${stockData.name}, ${stockData.price}, ${stockData.changePercent}%")
                        return@withContext stockData
                    }
                } else {
                    Log.d("StockApiManager", "Response body is empty")
                }
                
                // 不返回默认数据
                null
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("StockApiManager", "Backend API Error: ${e.message}")
                // 不返回默认数据
                null
            }
        }
    }
    


    /**
     * The try wraps the whole loop, so a malformed element stops parsing but keeps the entries
     * read before it, unlike searchFromBackend, which throws. Only time is optional, and it
     * defaults to an empty string.
     */
    private fun parseBackendQuoteResult(response: String): Map<String, StockData> {
        val stockDataMap = mutableMapOf<String, StockData>()
        
        try {
            val jsonArray = org.json.JSONArray(response)
            
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val code = jsonObject.getString("code")
                val name = jsonObject.getString("name")
                val price = jsonObject.getDouble("price")
                val change = jsonObject.getDouble("change")
                val changePercent = jsonObject.getDouble("changePercent")
                val time = jsonObject.optString("time", "")
                
                val stockData = StockData(code, name, price, change, changePercent, time)
                stockDataMap[code] = stockData
                
                // 处理纯数字代码
                val pureCode = getPureCode(code)
                // Adds a second key for prefixed codes so that lookups by either form succeed; a
                // later element with the same code overwrites the earlier one.
                if (pureCode != code) {
                    stockDataMap[pureCode] = stockData
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("StockApiManager", "Error parsing backend quote result: ${e.message}")
        }
        
        return stockDataMap
    }
    
    /**
     * Reads one JSON object; a missing required field or a non-object body returns null. The
     * returned code comes from the response, and stockCode is not used in the result.
     */
    private fun parseBackendSingleQuoteResult(response: String, stockCode: String): StockData? {
        try {
            val jsonObject = org.json.JSONObject(response)
            val code = jsonObject.getString("code")
            val name = jsonObject.getString("name")
            val price = jsonObject.getDouble("price")
            val change = jsonObject.getDouble("change")
            val changePercent = jsonObject.getDouble("changePercent")
            val time = jsonObject.optString("time", "")
            
            return StockData(code, name, price, change, changePercent, time)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("StockApiManager", "Error parsing backend single quote result: ${e.message}")
            return null
        }
    }
}
