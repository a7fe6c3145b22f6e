/*
 * RecyclerView adapter for stock search results. setData or clearData replaces the whole list and
 * redraws every row. Each bound row sends taps on the row to onItemClick and taps on its follow
 * button to onAddFollowClick. A row shows the name, the code without its letter prefix, a price
 * formatted by ETF or stock rules and coloured by the sign of the change, and an optional pinyin
 * label.
 */
package com.example.stockdanmaku

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SearchResultAdapter(
    private val onItemClick: (StockItem) -> Unit,
    private val onAddFollowClick: (StockItem) -> Unit
) : RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

    private var stockItems = listOf<StockItem>()

    // 预定义的拼音映射表
    private val pinyinMap = mapOf(
        // A股热门股
        "000858" to "WLY",   // 五粮液
        "600519" to "GZMT",  // 贵州茅台
        "000001" to "PAYH",  // 平安银行
        "601318" to "ZGPAX", // 中国平安
        "600000" to "PFYH",  // 浦发银行

        // 常见ETF
        "159857" to "GFETF", // 光伏ETF
        "159915" to "CYBETF", // 创业板ETF
        "510050" to "SZ50ETF", // 上证50ETF
        "510300" to "HS300ETF", // 沪深300ETF
        "510500" to "ZZ500ETF"  // 中证500ETF
    )

    fun setData(items: List<StockItem>) {
        this.stockItems = items
        notifyDataSetChanged()
    }

    fun clearData() {
        this.stockItems = emptyList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_result, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = stockItems[position]
        val pinyin = pinyinMap[item.code] ?: ""
        holder.bind(item, pinyin)

        // Listeners are set again on every bind, so a recycled holder always reports its current
        // item.
        holder.addFollowButton.setOnClickListener {
            onAddFollowClick(item)
        }

        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    override fun getItemCount(): Int = stockItems.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val stockName: TextView = itemView.findViewById(R.id.stock_name)
        private val stockCode: TextView = itemView.findViewById(R.id.stock_code)
        private val stockPrice: TextView = itemView.findViewById(R.id.stock_price)
        private val stockPinyin: TextView = itemView.findViewById(R.id.stock_pinyin)
        val addFollowButton: TextView = itemView.findViewById(R.id.add_follow_button)

        fun bind(item: StockItem, pinyin: String) {
            stockName.text = item.name

            // 清理code前缀（sh/sz）
            val cleanCode = item.code.replace(Regex("^[a-zA-Z]+"), "")
            stockCode.text = cleanCode

            // 判断是否为ETF，设置不同的小数位数
            val isEtf = item.code.startsWith("159") ||
                    item.code.startsWith("51") ||
                    item.code.startsWith("58") ||
                    item.code.startsWith("sh159") ||
                    item.code.startsWith("sh51") ||
                    item.code.startsWith("sh58") ||
                    item.code.startsWith("sz159") ||
                    item.code.startsWith("sz51") ||
                    item.code.startsWith("sz58")

            // ETF三位小数，股票两位小数
            val pricePattern = if (isEtf) "%.3f" else "%.2f"
            // With a dot decimal separator, an ETF price of 3.5 shows as "3.500" and a stock price
            // of 12.3 shows as "12.30".
            val priceText = String.format(pricePattern, item.price)
            stockPrice.text = priceText

            // 根据涨跌幅设置颜色
            val context = itemView.context
            // Only a negative change is green; a zero or positive change is red.
            when {
                item.changePercent < 0 -> {
                    stockPrice.setTextColor(context.resources.getColor(android.R.color.holo_green_dark))
                }
                else -> {
                    stockPrice.setTextColor(context.resources.getColor(android.R.color.holo_red_dark))
                }
            }

            // An empty label uses GONE rather than INVISIBLE, so it takes no space in the row.
            stockPinyin.text = pinyin
            stockPinyin.visibility = if (pinyin.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }
}
