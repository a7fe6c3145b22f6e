/*
 * Runs a standalone local search. It scans a fixed map of codes to names for entries whose code or
 * name contains the keyword, and builds a StockItem with an exchange prefix for each match. It
 * stops after ten matches, then prints the list and its size.
 */
import com.example.stockdanmaku.StockItem

/**
 * 测试本地股票搜索功能
 */

fun main() {
    val keyword = "茅台"
    println("Testing local search for keyword: $keyword")
    
    // 模拟股票数据
    val allStocks = mutableMapOf(
        "000858" to "五粮液",
        "600519" to "贵州茅台",
        "000001" to "平安银行",
        "601318" to "中国平安",
        "600000" to "浦发银行",
        "159857" to "光伏ETF",
        "159915" to "创业板ETF",
        "510050" to "上证50ETF",
        "510300" to "沪深300ETF",
        "510500" to "中证500ETF"
    )
    
    // 本地搜索
    val results = mutableListOf<StockItem>()
    // mutableMapOf keeps insertion order, so when there are more than ten matches, the first ten
    // in listed order are kept.
    for ((code, name) in allStocks) {
        if (code.contains(keyword) || name.contains(keyword)) {
            // Codes starting with "6" or "5" (Shanghai ETFs) get "sh" and all others get "sz", so
            // "600519" becomes "sh600519", "510300" "sh510300" and "159857" "sz159857".
            val prefix = if (code.startsWith("6") || code.startsWith("5")) "sh" else "sz"
            val fullCode = "$prefix$code"
            results.add(StockItem(
                code,
                name,
                fullCode
            ))
            if (results.size >= 10) {
                break
            }
        }
    }
    
    println("Search result: $results")
    println("Result size: ${results.size}")
}
