/*
 * Shows Danmaku records as RecyclerView rows inflated from item_danmaku. Each row has a bracketed
 * header of emotion, position and holding period, then the content and the time of day. The
 * backing list can be swapped out completely through setDanmakus or grown at the top through
 * addDanmaku, and each is followed by the matching notify call so the RecyclerView redraws.
 */
package com.example.stockdanmaku

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale

class DanmakuAdapter(private val context: StockDetailActivity) :
    RecyclerView.Adapter<DanmakuAdapter.DanmakuViewHolder>() {

    private var danmakus: MutableList<Danmaku> = mutableListOf()
    /**
     * One formatter is reused for every bind and shows only hours, minutes and seconds, so items
     * from different days look the same.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    class DanmakuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val danmakuHeader: TextView = itemView.findViewById(R.id.danmaku_header)
        val danmakuContent: TextView = itemView.findViewById(R.id.danmaku_content)
        val danmakuTime: TextView = itemView.findViewById(R.id.danmaku_time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DanmakuViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_danmaku, parent, false)
        return DanmakuViewHolder(view)
    }

    override fun onBindViewHolder(holder: DanmakuViewHolder, position: Int) {
        val danmaku = danmakus[position]
        // Produces text such as 【a·b·c】 from the three fields in that fixed order.
        holder.danmakuHeader.text = "【${danmaku.emotion}·${danmaku.position}·${danmaku.holdingPeriod}】"
        holder.danmakuContent.text = danmaku.content
        holder.danmakuTime.text = dateFormat.format(danmaku.createTime)
    }

    override fun getItemCount(): Int = danmakus.size
    fun setDanmakus(danmakus: List<Danmaku>) {
        // Copies into a new mutable list so that later inserts from addDanmaku never change the
        // caller's list.
        this.danmakus = danmakus.toMutableList()
        notifyDataSetChanged()
    }
    fun addDanmaku(danmaku: Danmaku) {
        // Inserting at index 0 keeps the newest item first, and notifyItemInserted(0) animates
        // only that row instead of rebinding everything.
        danmakus.add(0, danmaku)
        notifyItemInserted(0)
    }
}
