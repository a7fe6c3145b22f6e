/*
 * Keeps a local stock table, reached through the DAO, filled from an HTTP backend. Searches query
 * the local table first and fall back to the backend's fuzzy search, whose results are returned
 * but not saved. initializeStockData downloads the full list when the table is empty, or when the
 * DAO's last update time is more than a week old; forceUpdate downloads it unconditionally. Errors
 * are logged and turned into an empty list or false, so callers never see an exception. One
 * instance is shared through getInstance.
 */
package com.example.stockdanmaku.database

import android.content.Context
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * 股票数据仓库
 * 处理本地和后端的数据同步
 */
class StockRepository private constructor(context: Context) {

    private val database = StockDatabase.getDatabase(context)
    private val stockDao = database.stockDao()
    /**
     * One client serves both backend calls; a connect or read taking over 10 seconds throws, which
     * the surrounding catch turns into an empty list or false.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    companion object {
        @Volatile
        private var INSTANCE: StockRepository? = null

        // The context from the first successful call builds the repository; contexts passed later
        // are ignored. @Volatile lets the unlocked first read see an instance written by another
        // thread.
        fun getInstance(context: Context): StockRepository {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock: another thread may have built it meanwhile.
                INSTANCE?.let { return it }
                val instance = StockRepository(context)
                INSTANCE = instance
                instance
            }
        }
    }

    /**
     * 搜索股票
     * 优先查询本地数据库，本地没有再查询后端
     */
    suspend fun searchStocks(keyword: String): List<StockEntity> = withContext(Dispatchers.IO) {
        // Any exception from the local or backend step yields an empty list, so callers cannot
        // tell a failure from a search with no matches.
        try {
            // 1. 先从本地数据库查询
            val localResults = searchLocalStocks(keyword)
            if (localResults.isNotEmpty()) {
                Log.d("StockRepository", "Found ${localResults.size} stocks locally for '$keyword'")
                return@withContext localResults
            }

            // 2. 本地没有结果，从后端查询
            Log.d("StockRepository", "No local results, searching from backend")
            // Backend hits are not inserted locally, so repeating the same keyword goes to the
            // network again.
            val backendResults = searchFromBackend(keyword)
            if (backendResults.isNotEmpty()) {
                return@withContext backendResults
            }

            // 3. 都没有结果
            Log.d("StockRepository", "No results found")
            emptyList()
        } catch (e: Exception) {
            Log.e("StockRepository", "Error searching stocks: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * 从本地数据库搜索股票
     */
    private suspend fun searchLocalStocks(keyword: String): List<StockEntity> {
        // The keyword is wrapped in % on both sides, e.g. "600" becomes "%600%", so matches may
        // appear anywhere in the searched text.
        val searchPattern = "%$keyword%"
        return stockDao.searchStocks(searchPattern)
    }

    /**
     * 从后端搜索股票
     */
    private suspend fun searchFromBackend(keyword: String): List<StockEntity> {
        return try {
            // Encoding keeps spaces, '&' and non-ASCII characters from breaking the query string;
            // a space becomes "+".
            val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
            val url = "https://backend.example/api/stocks/search/fuzzy?keyword=$encodedKeyword"

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            // execute() blocks the thread, which is acceptable only because searchStocks runs this
            // on Dispatchers.IO.
            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            // A non-2xx status or an empty body gives an empty list; a body that is not a JSON
            // array throws and is caught below.
            if (response.isSuccessful && responseBody.isNotEmpty()) {
                val jsonArray = JSONArray(responseBody)
                val stocks = mutableListOf<StockEntity>()

                for (i in 0 until jsonArray.length()) {
                    // getString throws when code or name is missing, which discards the whole
                    // batch; pinyinInitial and sector fall back to "".
                    val jsonObject = jsonArray.getJSONObject(i)
                    stocks.add(
                        StockEntity(
                            code = jsonObject.getString("code"),
                            name = jsonObject.getString("name"),
                            pinyinInitial = jsonObject.optString("pinyinInitial", ""),
                            sector = jsonObject.optString("sector", "")
                        )
                    )
                }

                Log.d("StockRepository", "Found ${stocks.size} stocks from backend")
                stocks
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("StockRepository", "Error searching from backend: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * 初始化股票数据
     * 首次启动时从后端获取全部股票数据
     */
    suspend fun initializeStockData(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            // Returns true when local data is fresh or a download succeeded, and false when a
            // needed download failed.
            val stockCount = stockDao.getStockCount()

            if (stockCount == 0) {
                // 数据库为空，从后端获取
                Log.d("StockRepository", "No local data, fetching from backend")
                fetchAllStocksFromBackend()
            } else {
                // 数据库已有数据，检查是否需要更新
                Log.d("StockRepository", "Local data exists: $stockCount stocks")
                checkAndUpdateIfNeeded()
            }
        } catch (e: Exception) {
            Log.e("StockRepository", "Error initializing stock data: ${e.message}", e)
            false
        }
    }

    /**
     * 从后端获取全部股票数据
     */
    private suspend fun fetchAllStocksFromBackend(): Boolean {
        return try {
            val url = "https://backend.example/api/stocks/all"

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            // Every element is parsed before the single insertStocks call, so a malformed element
            // leaves the table untouched.
            if (response.isSuccessful && responseBody.isNotEmpty()) {
                val jsonArray = JSONArray(responseBody)
                val stocks = mutableListOf<StockEntity>()

                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    stocks.add(
                        StockEntity(
                            code = jsonObject.getString("code"),
                            name = jsonObject.getString("name"),
                            pinyinInitial = jsonObject.optString("pinyinInitial", ""),
                            sector = jsonObject.optString("sector", "")
                        )
                    )
                }

                // 插入到本地数据库
                stockDao.insertStocks(stocks)
                Log.d("StockRepository", "Saved ${stocks.size} stocks to database")
                true
            } else {
                Log.w("StockRepository", "Failed to fetch stocks from backend")
                false
            }
        } catch (e: Exception) {
            Log.e("StockRepository", "Error fetching stocks from backend: ${e.message}", e)
            false
        }
    }

    /**
     * 检查并更新数据（如果需要）
     */
    private suspend fun checkAndUpdateIfNeeded(): Boolean {
        // A null last update time becomes 0, which always counts as stale and forces a download.
        val lastUpdateTime = stockDao.getLastUpdateTime() ?: 0L
        val currentTime = System.currentTimeMillis()

        // 检查是否超过1周，如果是则重新从后端获取全部股票数据
        val weekInMillis = 7 * 24 * 60 * 60 * 1000L
        // Example: data updated 8 days ago gives 691,200,000 ms, above the week's 604,800,000 ms,
        // so the full list is fetched again. If that fetch fails, false is returned while the old
        // rows stay in place.
        if (currentTime - lastUpdateTime > weekInMillis) {
            Log.d("StockRepository", "Data is old, updating...")
            return fetchAllStocksFromBackend()
        }

        Log.d("StockRepository", "Data is up to date")
        return true
    }

    /**
     * 强制更新股票数据
     */
    suspend fun forceUpdate(): Boolean = withContext(Dispatchers.IO) {
        // Runs regardless of row count or data age.
        fetchAllStocksFromBackend()
    }

    /**
     * 获取本地股票数量
     */
    suspend fun getLocalStockCount(): Int {
        // Unlike the other public suspend functions, this does not switch to Dispatchers.IO
        // itself.
        return stockDao.getStockCount()
    }
}
