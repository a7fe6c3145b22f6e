package com.example.stockdanmaku

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeActivityTest : AppTest() {
    @Test
    fun showsHotStocksWithPricesAndMovesBetweenTabs() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.stock_list)
        waitUntil { home.currentStocks.isNotEmpty() && home.currentStocks.all { it.price > 0 } }
        assertEquals(home.currentStocks.size, list.adapter!!.itemCount)

        home.findViewById<View>(R.id.tab_today).performClick()
        assertEquals("today", home.hotStockType)
        waitUntil { home.currentStocks.isNotEmpty() && home.currentStocks.all { it.price > 0 } }

        home.bottomNav.selectedItemId = R.id.nav_follow
        assertEquals("follow", home.currentSelectedTab)
        assertEquals(0, list.adapter!!.itemCount)

        home.bottomNav.selectedItemId = R.id.nav_profile
        assertEquals(ProfileActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
