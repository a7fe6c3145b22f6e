/*
 * Captures the generic type List<Stock> so Gson can deserialize stock lists.
 */
package com.example.stockdanmaku

import com.google.gson.reflect.TypeToken

private class SavedStocksTypeToken : TypeToken<List<Stock>>()
