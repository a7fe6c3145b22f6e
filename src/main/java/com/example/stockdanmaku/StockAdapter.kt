/*
 * Shows a list of Stock items as RecyclerView rows and sends row actions back to the owning
 * HomeActivity. setStocks replaces the list and setFollowMode switches what the row button does.
 * Both methods rebind every row, so onBindViewHolder always reads the current list and mode. A tap
 * calls onItemClick, a long press opens danmaku input, and the button removes the stock from
 * follow in follow mode or adds it otherwise.
 */
package com.example.stockdanmaku

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

class StockAdapter(
    private val context: HomeActivity,
    private val onItemClick: (Stock) -> Unit
) : RecyclerView.Adapter<StockAdapter.StockViewHolder>() {

    private var stocks: List<Stock> = listOf()

    // 管理模式标识
    private var isFollowMode: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StockViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_stock, parent, false)
        return StockViewHolder(view)
    }

    override fun onBindViewHolder(holder: StockViewHolder, position: Int) {
        val stock = stocks[position]
        holder.stockName.text = stock.name
        // 移除代码中的字母前缀，只显示股票代码
        val codeWithoutPrefix = stock.code.replace(Regex("^[a-zA-Z]+"), "")
        holder.stockCode.text = codeWithoutPrefix

        // 根据股票代码前缀判断是否为ETF
        val isETF = stock.code.startsWith("159") || stock.code.startsWith("51") || stock.code.startsWith("58") ||
                   stock.code.startsWith("sh159") || stock.code.startsWith("sh51") || stock.code.startsWith("sh58") ||
                   stock.code.startsWith("sz159") || stock.code.startsWith("sz51") || stock.code.startsWith("sz58")

        // 根据股票类型格式化价格
        val priceFormat = if (isETF) "%.3f" else "%.2f"
        // A stock counts as an ETF when its code, bare or with an sh/sz prefix, starts with 159,
        // 51 or 58. ETFs show three decimals (3.14159 gives "3.142") and other stocks show two
        // ("3.14").
        holder.stockPrice.text = String.format(priceFormat, stock.price)

        // 格式化涨跌额和涨跌幅（使用与价格相同的小数位数）
        val changeFormat = if (isETF) "%.3f" else "%.2f"
        val changeFormatted = String.format(changeFormat, stock.change)
        val percentFormatted = String.format(if (isETF) "%.3f" else "%.2f", stock.changePercent)

        // A plus sign is added only when change is strictly positive. Negative values already
        // carry their minus from the format, and zero gets no sign. For example, change 0.05 with
        // percent 1.2 gives "+0.05 (+1.20%)".
        holder.stockChange.text = "${if (stock.change > 0) "+" else ""}${changeFormatted} (${if (stock.change > 0) "+" else ""}${percentFormatted}%)"
        // A zero change falls into the else branch and is coloured stock_down.
        holder.stockChange.setTextColor(
            if (stock.change > 0)
                context.resources.getColor(R.color.stock_up)
            else
                context.resources.getColor(R.color.stock_down)
        )

        // 设置弹幕数量
        holder.danmakuCount.text = stock.hotLevel

        // 点击事件
        holder.itemView.setOnClickListener {
            onItemClick(stock)
        }

        // 长按事件 - 激活弹幕功能
        holder.itemView.setOnLongClickListener {
            // Returning true consumes the long press, so the tap listener does not also fire.
            context.activateDanmakuInput(stock.name)
            true
        }

        // 设置关注/取消关注按钮
        if (isFollowMode) {
            holder.followButton.text = "-"
            holder.followButton.setOnClickListener {
                context.removeFromFollow(stock)
            }
        } else {
            holder.followButton.text = "+"
            holder.followButton.setOnClickListener {
                context.addToFollow(stock)
            }
        }
    }

    override fun getItemCount(): Int = stocks.size

    fun setStocks(stocks: List<Stock>) {
        this.stocks = stocks
        // The list reference is stored as given, and every row is rebound.
        notifyDataSetChanged()
    }

    /**
     * 设置管理模式
     * @param isFollow true为关注模式（按钮取消关注），false为添加关注模式
     */
    fun setFollowMode(isFollow: Boolean) {
        this.isFollowMode = isFollow
        notifyDataSetChanged()
    }

    /**
     * Views are looked up once per inflated row, and those lookups are reused on each rebind.
     */
    class StockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val stockName: TextView = itemView.findViewById(R.id.stock_name)
        val stockCode: TextView = itemView.findViewById(R.id.stock_code)
        val stockPrice: TextView = itemView.findViewById(R.id.stock_price)
        val stockChange: TextView = itemView.findViewById(R.id.stock_change)
        val danmakuCount: TextView = itemView.findViewById(R.id.danmaku_count)
        val followButton: MaterialButton = itemView.findViewById(R.id.follow_button)
    }
}
