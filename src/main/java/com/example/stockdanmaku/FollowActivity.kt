/*
 * Shows the user's followed stocks, keeps their quotes fresh, and lets the user unfollow stocks
 * and send danmaku messages. The followed list lives in currentStocks and is stored as JSON under
 * "follow_stocks" in a preference file named after the user id. It is loaded once in onCreate.
 * Quote refreshes all go through updateStockData, which runs at startup, on pull-to-refresh, and
 * from a main-looper runnable that re-posts itself every 60 seconds but only fetches during
 * trading hours. Both deleting and refreshing push the new list to the adapter, assign it to
 * currentStocks and write it back to preferences, in that order.
 */
package com.example.stockdanmaku

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FollowActivity : AppCompatActivity() {
    private lateinit var followAdapter: FollowAdapter
    private lateinit var deleteButton: Button
    internal lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Read by onBackPressed to decide whether Back leaves the screen or only leaves selection
     * mode; here it changes only through enterMultiSelectMode and exitMultiSelectMode.
     */
    var isMultiSelectMode = false
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var securePrefs: SecurePrefs
    private lateinit var handler: Handler
    private lateinit var updateRunnable: Runnable
    private lateinit var danmakuInput: EditText
    private lateinit var danmakuSend: TextView
    /**
     * The single in-memory copy of the followed list; it is replaced, never mutated, and only on
     * the main thread, since every assignment happens in click handlers, onCreate or a
     * Main-dispatcher coroutine.
     */
    internal var currentStocks = listOf<Stock>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_follow)

            // 初始化 SharedPreferences
            securePrefs = SecurePrefs.getInstance(this)
            // The preference file is named per user, so followed lists don't mix between accounts;
            // without a stored id every user falls back to the one "guest" file.
            val userId = securePrefs.decodeString("user_id", "guest")
            sharedPreferences = getSharedPreferences("follow_stocks_$userId", Context.MODE_PRIVATE)

            // 初始化 Handler
            handler = Handler(Looper.getMainLooper())

            // 初始化 Runnable
            updateRunnable = Runnable {
                if (isMarketOpen() && currentStocks.isNotEmpty()) {
                    updateStockData(currentStocks)
                }
                // The re-post happens whether or not a fetch ran, so the loop keeps ticking
                // through closed hours and empty lists; only onDestroy removes it.
                handler.postDelayed(updateRunnable, 60000) // 每60秒执行一次
            }

            val backButton = findViewById<Button>(R.id.back_button)
            val stockList = findViewById<RecyclerView>(R.id.follow_list)
            danmakuInput = findViewById(R.id.danmaku_input)
            danmakuSend = findViewById(R.id.danmaku_send)
            val rootLayout = findViewById<ConstraintLayout>(R.id.root_layout)
            swipeRefresh = findViewById(R.id.swipe_refresh)

            backButton.setOnClickListener {
                finish()
            }

            // 设置弹幕发送按钮
            danmakuSend.setOnClickListener {
                val content = danmakuInput.text.toString().trim()
                if (content.isNotEmpty()) {
                    sendDanmaku(content)
                    danmakuInput.text.clear()
                    hideKeyboard()
                }
            }

            // 设置弹幕输入框点击监听器
            danmakuInput.setOnClickListener {
                danmakuInput.requestFocus()
                showKeyboard()
            }

            // 设置点击监听器，点击空白区域取消输入框焦点
            rootLayout.setOnClickListener {
                hideKeyboard()
                danmakuInput.clearFocus()
            }

            // 防止点击列表自动聚焦到输入框
            stockList.setOnClickListener {
                hideKeyboard()
                danmakuInput.clearFocus()
            }

            // 设置下拉刷新监听器
            swipeRefresh.setOnRefreshListener {
                // 下拉刷新时更新股票数据
                if (currentStocks.isNotEmpty()) {
                    lifecycleScope.launch {
                        updateStockData(currentStocks)
                        swipeRefresh.isRefreshing = false
                    }
                } else {
                    // With nothing followed there is nothing to fetch, so the spinner is stopped
                    // at once.
                    swipeRefresh.isRefreshing = false
                }
            }

            // 设置适配器，传递 SharedPreferences
            followAdapter = FollowAdapter(this, sharedPreferences)
            stockList.layoutManager = LinearLayoutManager(this)
            stockList.adapter = followAdapter

            // 初始化删除按钮
            deleteButton = findViewById(R.id.delete_button)
            deleteButton.setOnClickListener {
                // The selection is copied to a new list before exitMultiSelectMode clears the
                // adapter's selection, so the toast count comes from this copy.
                val selectedStocks = followAdapter.getSelectedStocks().toList()
                // Removal below uses "in", which compares with equals, so a selected stock is
                // dropped only if it equals an entry in currentStocks.
                if (selectedStocks.isNotEmpty()) {
                    // 从 currentStocks 中移除选中的股票
                    val remainingStocks = currentStocks.filterNot { it in selectedStocks }
                    
                    // 更新适配器和当前股票列表
                    followAdapter.setStocks(remainingStocks)
                    currentStocks = remainingStocks
                    
                    // 保存到 SharedPreferences
                    val json = Gson().toJson(remainingStocks)
                    sharedPreferences.edit().putString("follow_stocks", json).apply()
                    
                    // 退出多选模式
                    exitMultiSelectMode()
                    
                    // 显示提示
                    Toast.makeText(this, "已取消关注 ${selectedStocks.size} 只股票", Toast.LENGTH_SHORT).show()
                }
            }

            // 从 SharedPreferences 加载保存的股票列表
            val savedStocks = loadFollowStocks()
            currentStocks = savedStocks
            followAdapter.setStocks(savedStocks)

            // 启动定时更新（仅在市场开盘时）
            if (isMarketOpen()) {
                // The first fetch runs immediately when the market is open; the timer's first tick
                // only comes 60 seconds after startStockUpdate.
                updateStockData(savedStocks)
            }
            startStockUpdate()
        } catch (e: Exception) {
            // All setup sits in this try, so any failure skips the remaining steps and only shows
            // the message as a long toast.
            e.printStackTrace()
            Toast.makeText(this, "错误: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun loadFollowStocks(): List<Stock> {
        val json = sharedPreferences.getString("follow_stocks", null)
        // A missing or empty stored value yields an empty list, so a new user starts with nothing
        // followed.
        return if (json != null && json.isNotEmpty()) {
            val type = object : TypeToken<List<Stock>>() {}.type
            Gson().fromJson(json, type)
        } else {
            emptyList()
        }
    }

    /**
     * The stocks argument only supplies the codes to fetch; the result is built from currentStocks
     * when the data arrives. Stocks not in the argument keep their old values, and removed ones
     * are not brought back.
     */
    internal fun updateStockData(stocks: List<Stock>) {
        // 在主线程启动协程，因为我们需要更新UI
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                Toast.makeText(this@FollowActivity, "正在刷新股票数据...", Toast.LENGTH_SHORT).show()
                
                // 转换为代码列表
                val stockCodes = stocks.map { it.code }
                Log.d("FollowActivity", "Updating stock data for codes: $stockCodes")
                
                // 批量获取股票数据
                val stockMap = withContext(Dispatchers.IO) {
                    StockApiManager.getBatchStockData(stockCodes)
                }
                Log.d("FollowActivity", "Stock map size: ${stockMap.size}")
                Log.d("FollowActivity", "Stock map keys: ${stockMap.keys}")
                
                // 更新股票列表
                // Built from the list as it is now, so stocks removed during the fetch stay removed.
                val updatedStocks = currentStocks.map { stock ->
                    val stockData = stockMap[stock.code]
                    // For example, with currentStocks [A, B] and a map holding only A's code, A is
                    // copied with the fetched name, price, change and changePercent, while B is
                    // kept unchanged.
                    if (stockData != null) {
                        Log.d("FollowActivity", "Updating stock ${stock.code}: price=${stockData.price}, change=${stockData.change}, changePercent=${stockData.changePercent}")
                        stock.copy(
                            name = stockData.name,
                            price = stockData.price,
                            change = stockData.change,
                            changePercent = stockData.changePercent
                        )
                    } else {
                        Log.d("FollowActivity", "No data for stock ${stock.code}")
                        stock
                    }
                }
                
                followAdapter.setStocks(updatedStocks)
                currentStocks = updatedStocks
                
                // 保存到 SharedPreferences
                val json = Gson().toJson(updatedStocks)
                sharedPreferences.edit().putString("follow_stocks", json).apply()
                
                Toast.makeText(this@FollowActivity, "股票数据刷新完成", Toast.LENGTH_SHORT).show()
                Log.d("FollowActivity", "Stock data updated successfully")
            } catch (e: Exception) {
                // A failed fetch leaves currentStocks and the saved JSON as they were, so the list
                // still shows the last good quotes.
                e.printStackTrace()
                Toast.makeText(this@FollowActivity, "更新股票数据失败: ${e.message}", Toast.LENGTH_SHORT).show()
                Log.e("FollowActivity", "Error updating stock data: ${e.message}")
            }
        }
    }

    private fun startStockUpdate() {
        // Removing first guarantees only one pending chain of updateRunnable, even if this is
        // called again.
        handler.removeCallbacks(updateRunnable)
        handler.postDelayed(updateRunnable, 60000)
    }

    fun enterMultiSelectMode() {
        isMultiSelectMode = true
        deleteButton.visibility = android.view.View.VISIBLE
        title = "选择要取消关注的股票"
    }

    fun exitMultiSelectMode() {
        isMultiSelectMode = false
        deleteButton.visibility = android.view.View.GONE
        title = "我的关注"
        // Leaving the mode also clears the adapter's selection, so the next selection starts
        // empty.
        followAdapter.clearSelection()
    }

    override fun onBackPressed() {
        // In selection mode the first Back press only leaves that mode; a second one closes the
        // screen.
        if (isMultiSelectMode) {
            exitMultiSelectMode()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Uses the device's local clock. For example, Monday 11:29 gives true, 11:30 false, 12:45
     * false, 15:00 true, 15:01 false, and any time on Saturday or Sunday false.
     */
    private fun isMarketOpen(): Boolean {
        val calendar = Calendar.getInstance()
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        // 周一到周五 9:30-11:30, 13:00-15:00
        return when {
            // Calendar numbers Sunday as 1 and Saturday as 7, so MONDAY..FRIDAY covers exactly the
            // five weekdays.
            dayOfWeek in Calendar.MONDAY..Calendar.FRIDAY -> {
                when {
                    hour == 9 && minute >= 30 -> true
                    hour == 10 -> true
                    hour == 11 && minute < 30 -> true
                    hour == 13 -> true
                    hour == 14 -> true
                    // Only the single minute 15:00 counts as open in the last hour.
                    hour == 15 && minute == 0 -> true
                    else -> false
                }
            }
            else -> false
        }
    }

    private fun sendDanmaku(content: String) {
        // 直接发送弹幕
        Toast.makeText(this, "发送弹幕: $content", Toast.LENGTH_SHORT).show()
        // The message is handed to DanmakuServiceV2 as an Intent with action "SEND_DANMAKU" and
        // the extras "content" and "channel"; the activity gets no result back.
        val intent = Intent(this, DanmakuServiceV2::class.java).apply {
            action = "SEND_DANMAKU"
            putExtra("content", content)
            putExtra("channel", "public")
        }
        startService(intent)
    }

    private fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(danmakuInput, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the input box's window token, so this works even when another view holds focus.
        imm.hideSoftInputFromWindow(danmakuInput.windowToken, 0)
    }

    fun hideKeyboardAndClearFocus() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard from whichever view has focus; with no focused view only the input
        // box's focus is cleared.
        currentFocus?.let { view ->
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        danmakuInput.clearFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the 60-second loop so the handler no longer posts the runnable after the activity
        // is gone; coroutines in lifecycleScope are cancelled by the lifecycle itself.
        handler.removeCallbacks(updateRunnable)
    }
}
