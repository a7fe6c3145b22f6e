/*
 * Gson token for List<Stock>, letting generic stock lists deserialize correctly.
 */
package com.example.stockdanmaku

import com.google.gson.reflect.TypeToken

class StocksType : TypeToken<List<Stock>>() {}
