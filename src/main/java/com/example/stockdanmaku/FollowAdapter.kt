/*
 * Shows the followed stocks in a RecyclerView and lets the user open, select or unfollow each one.
 * FollowActivity supplies the rows through setStocks and owns the multi-select flag. A long press
 * asks the activity to enter that mode, and while it is on, both a tap and the unfollow button
 * only toggle the row in selectedStocks. Outside the mode, a tap opens StockDetailActivity with
 * the stock's id, code and name. The unfollow button removes the row, hands the shortened list
 * back to the activity's currentStocks and saves the whole list as JSON in the given
 * SharedPreferences.
 */
package com.example.stockdanmaku

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

class FollowAdapter(
    private val context: FollowActivity,
    private val sharedPreferences: SharedPreferences
) : RecyclerView.Adapter<FollowAdapter.FollowViewHolder>() {
    
    /**
     * The adapter's own mutable copy, which unfollow shrinks in place; setStocks replaces it whole
     * instead of keeping the caller's list.
     */
    private var stocks: MutableList<Stock> = mutableListOf()
    /**
     * Membership checks go through Stock equality, so setStocks re-matches entries by code after a
     * refresh brings in new Stock objects.
     */
    private val selectedStocks = mutableSetOf<Stock>()
    
    class FollowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val stockName: TextView = itemView.findViewById(R.id.stock_name)
        val stockCode: TextView = itemView.findViewById(R.id.stock_code)
        val stockPrice: TextView = itemView.findViewById(R.id.stock_price)
        val stockChange: TextView = itemView.findViewById(R.id.stock_change)
        val danmakuCount: TextView = itemView.findViewById(R.id.danmaku_count)
        val unfollowButton: Button = itemView.findViewById(R.id.unfollow_button)
        // The cast requires the root of item_follow to be a LinearLayout; any other root throws
        // when the holder is created.
        val cardView: LinearLayout = itemView as LinearLayout
        
        fun setSelected(selected: Boolean) {
            if (selected) {
                cardView.setBackgroundColor(Color.parseColor("#F3E5F5"))
            } else {
                cardView.setBackgroundColor(Color.parseColor("#FFFFFF"))
            }
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_follow, parent, false)
        return FollowViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: FollowViewHolder, position: Int) {
        val stock = stocks[position]
        holder.stockName.text = stock.name
        holder.stockCode.text = stock.code
        
        // Fund codes are shown with three decimals, other stocks with two
        val isEtfOrFund = stock.code.startsWith("159") || stock.code.startsWith("51") || stock.code.startsWith("58")
        // For example, code "510300" formats a price of 3.5 as "3.500", while "600000" formats it
        // as "3.50".
        val priceFormat = if (isEtfOrFund) "%.3f" else "%.2f"
        holder.stockPrice.text = String.format(priceFormat, stock.price)
        
        val changeFormat = if (isEtfOrFund) "%.3f" else "%.2f"
        val changeStr = String.format(changeFormat, stock.change)
        val percentStr = String.format("%.2f", stock.changePercent)
        // Only a strictly positive change gets an explicit plus sign, so a zero change prints as
        // "0.00 (0.00%)" and a negative one keeps the minus from formatting.
        holder.stockChange.text = if (stock.change > 0) {
            "+${changeStr} (+${percentStr}%)"
        } else {
            "${changeStr} (${percentStr}%)"
        }
        
        // A zero change falls into the else branch and gets the same stock_down colour as a fall.
        val color = if (stock.change > 0) {
            R.color.stock_up
        } else {
            R.color.stock_down
        }
        holder.stockChange.setTextColor(context.resources.getColor(color))
        
        holder.danmakuCount.text = "${stock.danmakuCount}人正在讨论"
        
        // Rows are recycled, so the background is set on every bind; otherwise a reused view would
        // keep another row's highlight.
        holder.setSelected(selectedStocks.contains(stock))
        
        // Returning true consumes the long press so the click listener does not also fire; once
        // the mode is on, a long press does nothing.
        holder.itemView.setOnLongClickListener {
            if (!context.isMultiSelectMode) {
                context.enterMultiSelectMode()
                selectedStocks.add(stock)
                notifyItemChanged(position)
            }
            true
        }
        
        holder.itemView.setOnClickListener {
            context.hideKeyboardAndClearFocus()
            if (context.isMultiSelectMode) {
                if (selectedStocks.contains(stock)) {
                    selectedStocks.remove(stock)
                } else {
                    selectedStocks.add(stock)
                }
                notifyItemChanged(position)
            } else {
                val intent = Intent(context, StockDetailActivity::class.java)
                intent.putExtra("stockId", stock.id)
                intent.putExtra("stockCode", stock.code)
                intent.putExtra("stockName", stock.name)
                context.startActivity(intent)
            }
        }
        
        holder.unfollowButton.setOnClickListener {
            if (context.isMultiSelectMode) {
                if (selectedStocks.contains(stock)) {
                    selectedStocks.remove(stock)
                } else {
                    selectedStocks.add(stock)
                }
                notifyItemChanged(position)
            } else {
                // Removes by the position captured at bind time.
                stocks.removeAt(position)
                // The screen's list follows, so a later refresh does not bring the stock back.
                context.currentStocks = stocks.toList()
                notifyItemRemoved(position)
                // Rebinds the rows from the removed position onward, so their listeners capture
                // their new, shifted positions.
                notifyItemRangeChanged(position, stocks.size)
                Toast.makeText(context, "已取消关注 ${stock.name}", Toast.LENGTH_SHORT).show()
                // Runs after removal, so the saved JSON no longer contains the unfollowed stock.
                saveFollowStocks()
            }
        }
    }
    
    override fun getItemCount(): Int = stocks.size
    
    /**
     * The list is copied so removals never touch the caller's list. The selection is kept, moved
     * by code onto the new copies of its stocks (a price refresh replaces every Stock).
     */
    fun setStocks(stocks: List<Stock>) {
        this.stocks = stocks.toMutableList()
        val selectedCodes = selectedStocks.map { it.code }
        selectedStocks.clear()
        selectedStocks.addAll(stocks.filter { it.code in selectedCodes })
        notifyDataSetChanged()
    }
    
    /**
     * Returns the adapter's live set under a read-only type, so callers see later selection
     * changes.
     */
    fun getSelectedStocks(): Set<Stock> = selectedStocks
    
    fun clearSelection() {
        selectedStocks.clear()
        // A full rebind is needed so every row that was highlighted repaints with the unselected
        // background.
        notifyDataSetChanged()
    }
    
    private fun saveFollowStocks() {
        val gson = Gson()
        // Serializes the full current list and overwrites the previous value under
        // "follow_stocks"; apply writes it asynchronously.
        val json = gson.toJson(stocks)
        sharedPreferences.edit().putString("follow_stocks", json).apply()
    }
}
