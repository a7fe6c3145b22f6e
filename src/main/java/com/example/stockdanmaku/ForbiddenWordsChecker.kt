/*
 * Screens text against a word list read once from the app's assets at construction, and can also
 * score a text from 0 to 3 for sensitivity. containsForbiddenWords runs four checks in order and
 * stops at the first hit: a bounded regex match per word, an exact lookup of split segments, a
 * gapped match for some words, and fixed topic-pair patterns. getSensitiveLevel uses its own
 * built-in word sets and never reads the loaded list. Each result is stored per exact text in its
 * own map until clearCache empties both maps.
 */
package com.example.stockdanmaku

import android.content.Context

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.regex.Pattern

class ForbiddenWordsChecker(private val context: Context) {

    /**
     * Filled only by loadForbiddenWords. Duplicate lines in the file end up as one entry.
     */
    private val forbiddenWords: MutableSet<String> = mutableSetOf()
    
    // 缓存检测结果，避免重复计算
    private val checkCache = mutableMapOf<String, Boolean>()
    
    // 缓存敏感度等级
    private val levelCache = mutableMapOf<String, Int>()

    init {
        loadForbiddenWords()
    }

    /**
     * Each non-blank line becomes one entry after trimming, and lines starting with # are skipped.
     * If the asset can't be opened or read, the error is printed and the set keeps whatever was
     * read before the failure, so the list-based checks may have few or no words.
     */
    private fun loadForbiddenWords() {
        try {
            val inputStream = context.assets.open("forbidden_words.txt")
            val reader = BufferedReader(InputStreamReader(inputStream))
            
            // 跳过空行和以 # 开头的注释行
            reader.forEachLine { line ->
                val word = line.trim()
                if (word.isNotEmpty() && !word.startsWith("#")) {
                    forbiddenWords.add(word)
                }
            }
            
            reader.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun containsForbiddenWords(text: String): Boolean {
        // 先检查缓存
        if (checkCache.containsKey(text)) {
            // Keyed by the exact string, so texts that differ only in spacing are checked and
            // stored separately.
            return checkCache[text]!!
        }
        
        // 执行检测
        val result = checkForbiddenWords(text)
        
        // 缓存结果
        checkCache[text] = result
        return result
    }
    
    // 清理缓存以释放内存
    fun clearCache() {
        checkCache.clear()
        levelCache.clear()
    }

    private fun checkForbiddenWords(text: String): Boolean {
        // 方法1: 精确匹配
        for (word in forbiddenWords) {
            // 使用更精确的匹配方式，考虑边界情况
            val pattern = Pattern.compile("(?:^|[^\\u4e00-\\u9fa5])${word}(?:$|[^\\u4e00-\\u9fa5])")
            val matcher = pattern.matcher(text)
            if (matcher.find()) {
                return true
            }
            
            // 增加对整个句子的检查
            if (text == word) {
                return true
            }
        }
        
        // 方法2: 分词后匹配
        val segments = splitText(text)
        for (segment in segments) {
            if (forbiddenWords.contains(segment)) {
                return true
            }
        }
        
        // 方法3: 模糊匹配（考虑拆分词）
        val fuzzyPatterns = setOf("法轮功", "台独", "港独", "疆独", "藏独", "毒品", "恐怖")
        // Only listed words that contain one of the fixed substrings get the gapped match. The
        // break leaves the inner loop after the first such substring, so each word is tried at
        // most once.
        for (word in forbiddenWords) {
            for (fuzzy in fuzzyPatterns) {
                if (word.contains(fuzzy)) {
                    if (fuzzyMatch(text, word)) {
                        return true
                    }
                    break
                }
            }
        }
        
        // 方法4: 上下文检测
        if (contextualAnalysis(text)) {
            return true
        }
        
        return false
    }
    
    private fun splitText(text: String): List<String> {
        // 按空白和标点切分文本
        val pattern = Pattern.compile("[\\s\\p{Punct}]+")
        val segments = mutableListOf<String>()
        
        var lastEnd = 0
        val matcher = pattern.matcher(text)
        
        while (matcher.find()) {
            if (lastEnd < matcher.start()) {
                val segment = text.substring(lastEnd, matcher.start())
                segments.add(segment)
            }
            lastEnd = matcher.end()
        }
        
        if (lastEnd < text.length) {
            val segment = text.substring(lastEnd)
            segments.add(segment)
        }
        
        return segments
    }
    
    private fun fuzzyMatch(text: String, forbiddenWord: String): Boolean {
        // 简单的模糊匹配算法，可检测词语拆分
        val regexPattern = forbiddenWord.replace("", ".*")
        val pattern = Pattern.compile(regexPattern)
        val matcher = pattern.matcher(text)
        return matcher.find()
    }
    
    private fun contextualAnalysis(text: String): Boolean {
        // 上下文分析，检查常见敏感话题组合
        val contextPatterns = listOf(
            ".*(宣传|传播|推广).*(法轮功|邪教).*",
            ".*(买卖|交易|销售).*(毒品|大麻).*",
            ".*(赌博|博彩|下注).*(网站|平台).*"
        )
        
        for (patternStr in contextPatterns) {
            val pattern = Pattern.compile(patternStr)
            val matcher = pattern.matcher(text)
            if (matcher.find()) {
                return true
            }
        }
        
        return false
    }
    
    // 获取敏感级别
    fun getSensitiveLevel(text: String): Int {
        // 先检查缓存
        if (levelCache.containsKey(text)) {
            return levelCache[text]!!
        }
        
        // 执行计算
        val level = analyzeSensitiveLevel(text)
        
        // 缓存结果
        levelCache[text] = level
        return level
    }
    
    private fun analyzeSensitiveLevel(text: String): Int {
        // 0表示不敏感，1-3表示不同级别的敏感度
        val highSensitiveWords = setOf("法轮功", "台独", "港独", "疆独", "藏独", "毒品", "贩毒", "吸毒", "制毒", "恐怖", "恐怖分子", "恐怖袭击")
        val mediumSensitiveWords = setOf("赌博", "赌场", "赌钱", "色情", "黄色", "淫秽", "暴力", "血腥", "残忍")
        val lowSensitiveWords = setOf("侮辱", "辱骂", "谩骂", "诅咒", "人身攻击", "不良", "不良信息")
        
        // The groups are checked from highest to lowest, so a text with words from several groups
        // gets the highest level. Matching is plain substring containment with no boundary rules.
        for (word in highSensitiveWords) {
            if (text.contains(word)) return 3
        }
        
        for (word in mediumSensitiveWords) {
            if (text.contains(word)) return 2
        }
        
        for (word in lowSensitiveWords) {
            if (text.contains(word)) return 1
        }
        
        return 0
    }
    
    // 提供获取违禁词列表的方法
    fun getForbiddenWords(): Set<String> {
        // Returns the backing mutable set itself, not a copy. Callers only see it typed as a
        // read-only Set.
        return forbiddenWords
    }
}
