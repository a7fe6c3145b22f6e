/*
 * Shows one stock's quote, a follow toggle, sentiment percentages and a danmaku list, and lets the
 * user post new danmaku. onCreate binds every view, reads the intent extras, launches a coroutine
 * for the live quote, then wires the listeners and loads fixed sample data. The quote coroutine
 * stores stockData, and toggleFollow copies it into the saved Stock, so following before the quote
 * arrives saves zero prices. Posting checks length and content locally, adds the item to the
 * adapter, then sends two SEND_DANMAKU intents to DanmakuServiceV2: one to the public channel at
 * once and one to the per-stock channel after a delay.
 */
package com.example.stockdanmaku

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Detail screen for one stock, opened with the "stockId", "stockCode" and "stockName" extras; the
 * price comes from StockApiManager, the sentiment figures and existing danmaku are fixed sample values.
 */
class StockDetailActivity : AppCompatActivity() {
    private lateinit var backButton: Button
    private lateinit var stockName: TextView
    private lateinit var stockCode: TextView
    private lateinit var followButton: Button
    private lateinit var stockPrice: TextView
    private lateinit var stockChange: TextView
    private lateinit var stockChangePercent: TextView
    private lateinit var danmakuList: RecyclerView
    private lateinit var danmakuInput: EditText
    private lateinit var emotionSpinner: Spinner
    private lateinit var positionSpinner: Spinner
    private lateinit var holdingSpinner: Spinner
    private lateinit var sendButton: Button
    private lateinit var bullishPercent: TextView
    private lateinit var bearishPercent: TextView
    private lateinit var neutralPercent: TextView
    private lateinit var heavyPercent: TextView
    private lateinit var mediumPercent: TextView
    private lateinit var lightPercent: TextView

    private lateinit var danmakuAdapter: DanmakuAdapter
    private lateinit var forbiddenWordsChecker: ForbiddenWordsChecker
    private var isFollowing = false
    /**
     * Read from the "stockId" extra; it is 0 when the extra is missing.
     */
    private var stockId: Long = 0
    /**
     * Stays null until the quote coroutine gets data, and stays null for good if getStockData
     * returns null.
     */
    private var stockData: StockData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any exception thrown during setup prints its trace and closes the screen. The quote
        // coroutine's body runs later, so this catch does not cover it.
        try {
            setContentView(R.layout.activity_stock_detail)

            // 获取传递的股票ID、代码和名称
            stockId = intent.getLongExtra("stockId", 0)
            // This local stockCode string shadows the TextView property of the same name for the
            // rest of the try block.
            val stockCode = intent.getStringExtra("stockCode")
            val stockNameStr = intent.getStringExtra("stockName")

            // 初始化视图
            backButton = findViewById(R.id.back_button)
            stockName = findViewById(R.id.stock_name)
            // The qualified name is needed because the local stockCode would otherwise be the
            // target of the assignment.
            this@StockDetailActivity.stockCode = findViewById(R.id.stock_code)
            followButton = findViewById(R.id.follow_button)
            stockPrice = findViewById(R.id.stock_price)
            stockChange = findViewById(R.id.stock_change)
            stockChangePercent = findViewById(R.id.stock_change_percent)
            danmakuList = findViewById(R.id.danmaku_list)
            danmakuInput = findViewById(R.id.danmaku_input)
            emotionSpinner = findViewById(R.id.emotion_spinner)
            positionSpinner = findViewById(R.id.position_spinner)
            holdingSpinner = findViewById(R.id.holding_spinner)
            sendButton = findViewById(R.id.send_button)
            bullishPercent = findViewById(R.id.bullish_percent)
            bearishPercent = findViewById(R.id.bearish_percent)
            neutralPercent = findViewById(R.id.neutral_percent)
            heavyPercent = findViewById(R.id.heavy_percent)
            mediumPercent = findViewById(R.id.medium_percent)
            lightPercent = findViewById(R.id.light_percent)

            // 初始化禁词检测器
            forbiddenWordsChecker = ForbiddenWordsChecker(this)

            // 设置股票信息
            stockName.text = stockNameStr
        this@StockDetailActivity.stockCode.text = stockCode

        // 股票价格信息，与自选列表同色：上涨用 stock_up
        lifecycleScope.launch {
            // Returning early leaves the price views at their layout defaults when no data comes
            // back. lifecycleScope cancels this coroutine when the activity is destroyed.
            val data = StockApiManager.getStockData(cleanCode()) ?: return@launch
            stockData = data
            // Only a strictly positive change gets "+" and the up colour. For example, 1.5 shows
            // as "+1.50", -0.3 shows as "-0.30" from its own minus sign, and 0.0 shows as "0.00"
            // in the down colour.
            val sign = if (data.change > 0) "+" else ""
            val color = resources.getColor(if (data.change > 0) R.color.stock_up else R.color.stock_down)
            stockPrice.text = String.format("%.2f", data.price)
            stockChange.text = sign + String.format("%.2f", data.change)
            stockChange.setTextColor(color)
            stockChangePercent.text = sign + String.format("%.2f", data.changePercent) + "%"
            stockChangePercent.setTextColor(color)
        }

        // 返回按钮
        backButton.setOnClickListener {
            finish()
        }

        // 关注按钮
        isFollowing = readFollowStocks().any { StockApiManager.getPureCode(it.code) == cleanCode() }
        // Both sides pass through getPureCode, so a saved entry and the extra match whenever they
        // differ only in what getPureCode strips. The state is set before the listener so the
        // button is right on first display.
        showFollowState()
        followButton.setOnClickListener {
            toggleFollow()
        }

        // 设置下拉列表
        setupSpinners()

        // 设置弹幕列表
        danmakuAdapter = DanmakuAdapter(this)
        danmakuList.layoutManager = LinearLayoutManager(this)
        danmakuList.adapter = danmakuAdapter

        // 加载弹幕数据
        loadDanmakus()

        // 加载情绪占比数据
        loadEmotionStats()

        // 发送按钮
        sendButton.setOnClickListener {
            sendDanmaku()
        }
    } catch (e: Exception) {
            e.printStackTrace()
            // 出错时直接返回
            finish()
        }
    }

    /**
     * Text and background depend only on isFollowing. Call this after every change to that flag.
     */
    private fun showFollowState() {
        followButton.text = if (isFollowing) "已关注" else "关注"
        if (isFollowing) {
            // 使用灰色背景表示已关注
            followButton.setBackgroundColor(android.graphics.Color.GRAY)
        } else {
            // 使用浅蓝色背景表示未关注
            followButton.setBackgroundColor(android.graphics.Color.parseColor("#E3F2FD"))
        }
    }

    // 频道名与自选规则一致：去掉字母前缀
    private fun cleanCode() = StockApiManager.getPureCode(intent.getStringExtra("stockCode") ?: "")

    /** Same rules as addSearchResultToFollow: at most 20 stocks, one per code without its letter prefix. */
    private fun toggleFollow() {
        // Computed once so that unfollowing, the duplicate filter and the channel name all use the
        // same key.
        val cleanCode = cleanCode()
        if (isFollowing) {
            unfollowStock(cleanCode)
        } else {
            // Removing entries with the same pure code first keeps one entry per code. It also
            // means the limit counts only other stocks.
            val followStocks = readFollowStocks().filterNot { StockApiManager.getPureCode(it.code) == cleanCode }
            // With 20 other stocks already saved, the method returns here before isFollowing is
            // flipped, so the button stays unchanged.
            if (followStocks.size >= 20) {
                Toast.makeText(this, "自选股数量已达上限（20 只），请先删除部分股票后再添加", Toast.LENGTH_LONG).show()
                return
            }
            val data = stockData
            // The id is the current time in milliseconds. The stored code is the raw extra with
            // any prefix kept, while matching uses the pure code. Price fields fall back to 0.0 if
            // the quote has not loaded.
            writeFollowStocks(followStocks + Stock(System.currentTimeMillis(), intent.getStringExtra("stockCode") ?: "",
                intent.getStringExtra("stockName") ?: "", data?.price ?: 0.0, data?.change ?: 0.0,
                data?.changePercent ?: 0.0, 100))
            // The channel string "stock:<code>" is built the same way as the per-stock channel in
            // sendDanmaku.
            startService(Intent(this, DanmakuServiceV2::class.java).apply {
                action = "SUBSCRIBE_CHANNEL"
                putExtra("channel", "stock:$cleanCode")
            })
        }
        // Both branches reach this flip, which is why the limit check must return early instead of
        // falling through.
        isFollowing = !isFollowing
        showFollowState()
    }

    /**
     * Each spinner lists a string array. sendDanmaku stores selectedItem.toString(), so the array
     * text is what ends up on the danmaku.
     */
    private fun setupSpinners() {
        // 情绪下拉列表
        val emotionAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.emotion_array,
            android.R.layout.simple_spinner_item
        )
        emotionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        emotionSpinner.adapter = emotionAdapter

        // 持仓位置下拉列表
        val positionAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.position_array,
            android.R.layout.simple_spinner_item
        )
        positionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        positionSpinner.adapter = positionAdapter

        // 持仓周期下拉列表
        val holdingAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.holding_array,
            android.R.layout.simple_spinner_item
        )
        holdingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        holdingSpinner.adapter = holdingAdapter
    }

    /**
     * Replaces the adapter's contents with fixed samples, each stamped with the current time.
     */
    private fun loadDanmakus() {
        // 模拟加载弹幕数据
        val sampleDanmakus = listOf(
            Danmaku(1, "盈利", "重仓", "长期", "茅台真是太牛了，继续持有！", Date()),
            Danmaku(2, "盈利", "半仓", "短期", "今天又涨了，开心！", Date()),
            Danmaku(3, "持平", "轻仓", "日内", "观望中，等待机会", Date()),
            Danmaku(4, "亏损", "重仓", "长期", "套牢了，怎么办？", Date()),
            Danmaku(5, "盈利", "半仓", "短期", "目标价2000元", Date())
        )

        danmakuAdapter.setDanmakus(sampleDanmakus)
    }

    /**
     * Constant percentages; nothing here depends on the stock shown.
     */
    private fun loadEmotionStats() {
        // 模拟加载情绪占比数据
        bullishPercent.text = "60%"
        bearishPercent.text = "20%"
        neutralPercent.text = "20%"
        heavyPercent.text = "40%"
        mediumPercent.text = "35%"
        lightPercent.text = "25%"
    }

    private fun sendDanmaku() {
        // The text is not trimmed, so input made only of spaces passes the empty check and counts
        // toward the length limit.
        val content = danmakuInput.text.toString()

        // 验证输入
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入弹幕内容", Toast.LENGTH_SHORT).show()
            return
        }

        // length counts UTF-16 units, so each common Chinese character counts as one: 30
        // characters pass and 31 are refused.
        if (content.length > 30) {
            Toast.makeText(this, "弹幕内容不能超过30字", Toast.LENGTH_SHORT).show()
            return
        }

        // 获取选择的选项
        val emotion = emotionSpinner.selectedItem.toString()
        // The spinner choices are read before the compliance check, but they are used only if the
        // content passes.
        val position = positionSpinner.selectedItem.toString()
        val holding = holdingSpinner.selectedItem.toString()

        // 检查内容合规性
        if (!isContentCompliant(content)) {
            Toast.makeText(this, "内容不符合规范，请修改后重试", Toast.LENGTH_SHORT).show()
            return
        }

        // 创建新弹幕（本地显示）
        val newDanmaku = Danmaku(
            id = 0, // 本地临时ID
            emotion = emotion,
            position = position,
            holdingPeriod = holding,
            content = content,
            createTime = Date()
        )

        // 添加到列表
        danmakuAdapter.addDanmaku(newDanmaku)
        danmakuList.scrollToPosition(0)

        // 清空输入框
        danmakuInput.text.clear()

        // 提示用户
        Toast.makeText(this, "弹幕发送成功", Toast.LENGTH_SHORT).show()

        // 交给弹幕服务发送（双通道发布）
        val stockCode = intent.getStringExtra("stockCode") ?: ""
        // Only a lowercase "sh", "sz" or "bj" at the start is removed: "sz000001" becomes
        // "000001", while "SZ000001" is left unchanged.
        val pureStockCode = stockCode.replace(Regex("^(sh|sz|bj)"), "")

        // 发送到公共频道
        val publicIntent = Intent(this, DanmakuServiceV2::class.java)
        // The public copy is sent first and without delay.
        publicIntent.action = "SEND_DANMAKU"
        publicIntent.putExtra("content", content)
        publicIntent.putExtra("channel", "public")
        startService(publicIntent)

        // 发送到个股频道
        if (pureStockCode.isNotEmpty()) {
            // Reached only when something remains after the prefix is stripped. An empty code
            // sends just the public copy.
            val stockIntent = Intent(this, DanmakuServiceV2::class.java)
            stockIntent.action = "SEND_DANMAKU"
            stockIntent.putExtra("content", content)
            stockIntent.putExtra("channel", "stock:$pureStockCode")
            // 稍晚于服务的防抖间隔再发，否则第二条会被当作“发送过于频繁”丢弃
            Handler(Looper.getMainLooper()).postDelayed({ startService(stockIntent) }, Constants.DANMAKU_SEND_INTERVAL + 100)
        }
    }

    /**
     * Checks run in order: forbidden words, then number and email patterns, then finance phrases.
     * The first match returns false, and true means all three stages passed.
     */
    private fun isContentCompliant(content: String): Boolean {
        // 1. 禁词检测
        if (forbiddenWordsChecker.containsForbiddenWords(content)) {
            return false
        }

        // 2. 敏感信息检测
        val sensitivePatterns = listOf(
            Regex("[0-9]{11}"), // 手机号
            Regex("[0-9]{5,11}"), // QQ号
            Regex("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}") // 邮箱
        )

        // These are substring matches, so any run of five or more digits anywhere fails. For
        // example, "买了12345股" is refused by the second pattern.
        for (pattern in sensitivePatterns) {
            if (pattern.containsMatchIn(content)) {
                return false
            }
        }

        // 3. 金融术语检测
        val financePatterns = listOf(
            Regex("(推荐|建议).*(买入|卖出|持有)"), // 买卖建议
            Regex("(目标价|目标|看到).*[0-9]+"), // 目标价
            Regex("(肯定|一定|必然|绝对).*(上涨|下跌)") // 绝对预测
        )

        // ".*" allows other text between the key words, so "推荐大家持有" matches the first pattern.
        // "目标3元" matches the second, because any digit after 目标 is enough.
        for (pattern in financePatterns) {
            if (pattern.containsMatchIn(content)) {
                return false
            }
        }

        return true
    }
}
