/*
 * Runs the home screen: a hot-stock list with today, yesterday and 3h tabs, a search panel, and a
 * follow list stored per user in SharedPreferences as Gson JSON. One StockAdapter serves both
 * lists, switched by setFollowMode, and currentSelectedTab decides which list a late price result
 * or broadcast may replace. Hot-list data is fetched on Dispatchers.IO inside lifecycleScope and
 * shown back on the main thread, while a main-looper Handler re-runs refreshPrices every 60
 * seconds. The top-level helpers read and write the follow list and tell DanmakuServiceV2 to leave
 * a stock's channel. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.example.stockdanmaku

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 自选股：首页、详情页与 FollowActivity 和弹幕服务共用 follow_stocks_<user_id>
private fun Context.followPreferences() = getSharedPreferences(
    "follow_stocks_" + SecurePrefs.getInstance(this).decodeString("user_id", "guest"),
    Context.MODE_PRIVATE
)

/**
 * Returns an empty list when nothing is stored or the stored string is empty, so callers never get
 * null; otherwise Gson parses the JSON with the type from StocksType.
 */
internal fun Context.readFollowStocks(): List<Stock> {
    val json = followPreferences().getString("follow_stocks", null)
    return if (json.isNullOrEmpty()) emptyList() else Gson().fromJson(json, StocksType().type)
}

/**
 * apply() updates the in-memory preferences at once and writes to disk later, so a read made right
 * after this already sees the new list.
 */
internal fun Context.writeFollowStocks(stocks: List<Stock>) {
    followPreferences().edit().putString("follow_stocks", Gson().toJson(stocks)).apply()
}

/** Drops the stock from the follow list, matched on its code without letter prefix, and leaves its channel. */
internal fun Context.unfollowStock(code: String) {
    // Both sides are reduced to the pure code, so a stored code still matches when only one side
    // carries the prefix; the service is then told to leave "stock:" plus that cleaned code.
    val cleanCode = StockApiManager.getPureCode(code)
    writeFollowStocks(readFollowStocks().filterNot { StockApiManager.getPureCode(it.code) == cleanCode })
    startService(Intent(this, DanmakuServiceV2::class.java).apply {
        action = "UNSUBSCRIBE_CHANNEL"
        putExtra("channel", "stock:$cleanCode")
    })
}

/**
 * 首页：热门股票榜单、股票搜索、自选股，底部导航切换到个人中心
 */
class HomeActivity : AppCompatActivity() {

    lateinit var stockAdapter: StockAdapter
    lateinit var searchResultAdapter: SearchResultAdapter
    lateinit var searchEdit: EditText
    lateinit var bottomNav: BottomNavigationView
    private lateinit var searchResultContainer: LinearLayout
    private lateinit var hotStockTabs: LinearLayout

    /**
     * Last list shown by showHotStockList or loadFollowStocks; on the hot tab refreshPrices
     * re-prices this list, and it does nothing while the list is empty.
     */
    var currentStocks: List<Stock> = listOf()
    /**
     * Either "home" or "follow"; late results and broadcasts check it so that they don't overwrite
     * the other tab's list.
     */
    var currentSelectedTab = "home"
    // yesterday / today / 3h，其他值使用情绪榜
    var hotStockType = "emotion"
    val cachedHotStocks = mutableMapOf<String, List<Stock>>()

    private val handler = Handler(Looper.getMainLooper())
    private val updateRunnable = object : Runnable {
        override fun run() {
            refreshPrices()
            handler.postDelayed(this, 60000) // 每60秒刷新一次价格
        }
    }

    // 弹幕服务发送的热榜更新 / 弹幕发送通知
    private val hotStockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // On the follow tab the broadcast is ignored, and the intent's contents are never
            // read.
            if (currentSelectedTab == "home") refreshHotStockList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        searchEdit = findViewById(R.id.search_edit)
        bottomNav = findViewById(R.id.bottom_nav)
        searchResultContainer = findViewById(R.id.search_result_container)
        hotStockTabs = findViewById(R.id.hot_stock_tabs)

        stockAdapter = StockAdapter(this) { stock -> openStockDetail(stock.id, stock.code, stock.name) }
        val stockList = findViewById<RecyclerView>(R.id.stock_list)
        stockList.layoutManager = LinearLayoutManager(this)
        stockList.adapter = stockAdapter

        // Search results carry no id, so the detail screen opens with 0; following runs in a
        // coroutine because adding suspends.
        searchResultAdapter = SearchResultAdapter(
            { item -> openStockDetail(0, item.code, item.name) },
            { item -> lifecycleScope.launch { addSearchResultToFollow(item) } }
        )
        val searchResultList = findViewById<RecyclerView>(R.id.search_result_list)
        searchResultList.layoutManager = LinearLayoutManager(this)
        searchResultList.adapter = searchResultAdapter

        findViewById<Button>(R.id.search_button).setOnClickListener {
            val keyword = searchEdit.text.toString().trim()
            if (keyword.isEmpty()) {
                Toast.makeText(this, "请输入股票代码或名称", Toast.LENGTH_SHORT).show()
            } else {
                lifecycleScope.launch { runStockSearch(keyword) }
            }
        }
        findViewById<TextView>(R.id.close_search_result).setOnClickListener { hideSearchResults() }

        findViewById<TextView>(R.id.tab_today).setOnClickListener { selectHotStockType("today") }
        findViewById<TextView>(R.id.tab_yesterday).setOnClickListener { selectHotStockType("yesterday") }
        findViewById<TextView>(R.id.tab_3h).setOnClickListener { selectHotStockType("3h") }

        // Returning true selects the tab; profile returns false, so the bar keeps its current tab
        // while ProfileActivity opens on top.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    showHotStocks()
                    true
                }
                R.id.nav_follow -> {
                    loadFollowStocks()
                    true
                }
                R.id.nav_profile -> {
                    startActivity(Intent(this, ProfileActivity::class.java))
                    false
                }
                else -> false
            }
        }

        val filter = IntentFilter().apply {
            addAction("com.example.stockdanmaku.HOT_STOCK_UPDATE")
            addAction("com.example.stockdanmaku.DANMAKU_SENT")
        }
        // From Android 13 a receiver registered at runtime needs an export flag;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(hotStockReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(hotStockReceiver, filter)
        }

        showHotStocks()
        startStockUpdate()
    }

    private fun openStockDetail(stockId: Long, stockCode: String, stockName: String) {
        val intent = Intent(this, StockDetailActivity::class.java)
        intent.putExtra("stockId", stockId)
        intent.putExtra("stockCode", stockCode)
        intent.putExtra("stockName", stockName)
        startActivity(intent)
    }

    private fun selectHotStockType(type: String) {
        hotStockType = type
        showHotStocks()
    }

    // 热门榜单：先取榜单，再批量取价格；请求失败时使用内存缓存
    private fun showHotStocks() {
        currentSelectedTab = "home"
        hotStockTabs.visibility = View.VISIBLE
        stockAdapter.setFollowMode(false)
        val type = hotStockType
        lifecycleScope.launch {
            val updatedStocks = withContext(Dispatchers.IO) {
                val stocks = mutableListOf<Stock>()
                val useCache = Ref.BooleanRef()
                fetchHotStocks(type, stocks, useCache)
                // fetchHotStocks may set the flag, which starts false; when it is set, this type's
                // cached list wins, or the fresh list is used if nothing is cached for the type.
                val hotStocks = if (useCache.element) cachedHotStocks[type] ?: stocks else stocks
                mutableListOf<Stock>().also { fetchHotStockPrices(hotStocks, it) }
            }
            // Stale results are dropped: if the user taps today and then 3h and the today answer
            // comes last, hotStockType is "3h" and that answer is not shown; showHotStockList also
            // skips it on the follow tab.
            if (hotStockType == type) showHotStockList(updatedStocks)
        }
    }

    private fun showHotStockList(stocks: List<Stock>) {
        if (currentSelectedTab == "home") {
            currentStocks = stocks
            stockAdapter.setStocks(stocks)
        }
    }

    private fun refreshHotStockList() {
        lifecycleScope.launch {
            try {
                // Failures in this broadcast-driven reload are only logged, and the current list
                // stays on screen.
                val updatedStocks = withContext(Dispatchers.IO) {
                    val stocks = mutableListOf<Stock>()
                    loadHotStockListOnly(stocks)
                    mutableListOf<Stock>().also { refreshHotStockPrices(stocks, it) }
                }
                showHotStockList(updatedStocks)
            } catch (e: Exception) {
                Log.e("HomeActivity", "刷新热门股票失败: ${e.message}", e)
            }
        }
    }

    private fun refreshPrices() {
        if (currentSelectedTab == "follow") {
            lifecycleScope.launch { loadFollowStocksWithPrices(getFollowStocksFromPreferences()) }
        } else if (currentStocks.isNotEmpty()) {
            // The snapshot is taken before launching, so the coroutine prices the list that was
            // current at this tick.
            val stocks = currentStocks
            lifecycleScope.launch {
                val updatedStocks = mutableListOf<Stock>()
                refreshHotStockPrices(stocks, updatedStocks)
                showHotStockList(updatedStocks)
            }
        }
    }

    fun startStockUpdate() {
        // Removing first stops a repeated call from starting a second self-reposting chain; the
        // first run comes 60 seconds later, not at once.
        handler.removeCallbacks(updateRunnable)
        handler.postDelayed(updateRunnable, 60000)
    }

    fun getFollowStocksFromPreferences(): List<Stock> = readFollowStocks()

    fun saveFollowStocksToPreferences(stocks: List<Stock>) = writeFollowStocks(stocks)

    /**
     * Shows the stored list at once without fresh prices, then prices it in a coroutine; the tab
     * is set first so that late hot-list results are ignored.
     */
    fun loadFollowStocks() {
        currentSelectedTab = "follow"
        hotStockTabs.visibility = View.GONE
        stockAdapter.setFollowMode(true)
        val stocks = getFollowStocksFromPreferences()
        currentStocks = stocks
        stockAdapter.setStocks(stocks)
        lifecycleScope.launch { loadFollowStocksWithPrices(stocks) }
    }

    /**
     * Builds a StockItem from the Stock, with its code in both code positions, and follows it
     * through the search-result path.
     */
    fun addToFollow(stock: Stock) {
        lifecycleScope.launch {
            addSearchResultToFollow(
                StockItem(stock.code, stock.name, stock.code, stock.price, stock.change, stock.changePercent)
            )
        }
    }

    fun removeFromFollow(stock: Stock) {
        // The shorter list is already written, so the reload shows the list without this stock.
        unfollowStock(stock.code)
        Toast.makeText(this, "已取消关注 ${stock.name}", Toast.LENGTH_SHORT).show()
        loadFollowStocks()
    }

    fun startDanmakuServiceWithIntent(intent: Intent) {
        startService(intent)
    }

    fun activateDanmakuInput(stockName: String) {
        Toast.makeText(this, "发送关于 $stockName 的弹幕", Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, DanmakuInputActivity::class.java))
    }

    fun showSearchResults() {
        searchResultContainer.visibility = View.VISIBLE
    }

    fun hideSearchResults() {
        searchResultContainer.visibility = View.GONE
    }

    suspend fun useLocalStockData(keyword: String) {
        loadLocalStockData(keyword)
    }

    fun saveStockData(stocks: List<Stock>) {
        getSharedPreferences("stock_data", Context.MODE_PRIVATE).edit()
            .putString("stocks", Gson().toJson(stocks)).apply()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer and unregisters the receiver from onCreate, so neither acts on a
        // destroyed activity.
        handler.removeCallbacks(updateRunnable)
        unregisterReceiver(hotStockReceiver)
    }
}
