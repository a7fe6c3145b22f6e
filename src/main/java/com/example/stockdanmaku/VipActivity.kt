/*
 * Shows two membership plans, keeps the chosen one in selectedPlan and colors both plan rows to
 * mark it; the purchase button only shows a toast naming the plan. onCreate ends with
 * selectPlan("monthly"), so the screen opens with a consistent highlight.
 */
package com.example.stockdanmaku

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class VipActivity : AppCompatActivity() {

    private lateinit var backButton: Button
    private lateinit var title: TextView
    private lateinit var monthlyPrice: LinearLayout
    private lateinit var yearlyPrice: LinearLayout
    private lateinit var vipButton: Button

    /**
     * Only "monthly" and "yearly" are ever set; the purchase button treats anything other than
     * "monthly" as yearly.
     */
    private var selectedPlan: String = "monthly" // 默认选择月度会员

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)

        // 初始化视图
        backButton = findViewById(R.id.back_button)
        title = findViewById(R.id.title)
        monthlyPrice = findViewById(R.id.monthly_price)
        yearlyPrice = findViewById(R.id.yearly_price)
        vipButton = findViewById(R.id.vip_button)

        // 设置返回按钮
        backButton.setOnClickListener {
            finish()
        }

        // 设置月度会员选择
        monthlyPrice.setOnClickListener {
            selectPlan("monthly")
        }

        // 设置年度会员选择
        yearlyPrice.setOnClickListener {
            selectPlan("yearly")
        }

        // 设置开通会员按钮
        vipButton.setOnClickListener {
            if (selectedPlan == "monthly") {
                Toast.makeText(this, "开通月度会员", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "开通年度会员", Toast.LENGTH_SHORT).show()
            }
        }

        // 初始化选择状态
        selectPlan("monthly")
    }

    /**
     * Both backgrounds are set on every call, so the previous highlight is always overwritten;
     * each row has one color when selected and another when not.
     */
    private fun selectPlan(plan: String) {
        selectedPlan = plan
        if (plan == "monthly") {
            monthlyPrice.setBackgroundColor(Color.parseColor("#BBDEFB"))
            yearlyPrice.setBackgroundColor(Color.parseColor("#E8F5E9"))
        } else {
            monthlyPrice.setBackgroundColor(Color.parseColor("#E3F2FD"))
            yearlyPrice.setBackgroundColor(Color.parseColor("#C8E6C9"))
        }
    }
}
