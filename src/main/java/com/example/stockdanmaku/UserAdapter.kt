/*
 * Binds a list of user JSON objects to item_user rows that show name, phone and VIP state, and
 * hands the clicked user to onToggleVip; updateUsers swaps the whole list.
 */
package com.example.stockdanmaku

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * VIP管理页的用户列表（行布局 item_user）
 */
class UserAdapter(
    private val users: MutableList<JSONObject>,
    private val onToggleVip: (JSONObject) -> Unit
) : RecyclerView.Adapter<UserAdapter.ViewHolder>() {

    /**
     * Clears and refills the adapter's own list, then rebinds every row, since no finer change
     * events are sent.
     */
    fun updateUsers(newUsers: List<JSONObject>) {
        users.clear()
        users.addAll(newUsers)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        // A user without a "vip" field counts as non-VIP, and optString gives an empty string for
        // a missing name or phone.
        val isVip = user.optBoolean("vip", false)
        holder.tvUsername.text = "${user.optString("username")} ${user.optString("phone")}"
        holder.tvVipBadge.text = if (isVip) "VIP" else "普通用户"
        holder.btnToggleVip.text = if (isVip) "取消VIP" else "设为VIP"
        // The listener is set on every bind because holders are recycled, so it always passes the
        // user now shown in this row.
        holder.btnToggleVip.setOnClickListener { onToggleVip(user) }
    }

    override fun getItemCount(): Int = users.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvUsername: TextView = itemView.findViewById(R.id.tvUsername)
        val tvVipBadge: TextView = itemView.findViewById(R.id.tvVipBadge)
        val btnToggleVip: Button = itemView.findViewById(R.id.btnToggleVip)
    }
}
