/*
 * Runs a fuzzy search for the keyword and shows the matches in the result list. When nothing
 * matches, it shows a toast and hides the list instead. The search box is cleared on every path.
 */
package com.example.stockdanmaku

import android.widget.Toast

suspend fun HomeActivity.runStockSearch(keyword: String) {

    try {


        val results = StockApiManager.fuzzySearchStocks(keyword,this@runStockSearch)


        if (results.isEmpty()) {

            runOnUiThread {

                Toast.makeText(this@runStockSearch, "没有找到匹配的股票", Toast.LENGTH_SHORT).show()

                hideSearchResults()
                searchEdit.text.clear()
            }

            return

        }


        runOnUiThread {

            searchResultAdapter.setData(results)

            showSearchResults()

            // 清空输入框准备下次搜索

            searchEdit.text.clear()
        }
    } catch (e: Exception) {

        // Unlike the other branches, this toast and the clear run without runOnUiThread, on the
        // coroutine's current thread.
        e.printStackTrace()

        Toast.makeText(this@runStockSearch, "搜索出错：" + e.message, Toast.LENGTH_SHORT).show()

        //  出错后也清空搜索框
        searchEdit.text.clear()

        // keyword is the parameter, so clearing the box above does not change this fallback
        // search.
        useLocalStockData(keyword)
    }
}
