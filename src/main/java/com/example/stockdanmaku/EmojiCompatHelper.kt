/*
 * Rewrites danmaku text on devices below Android 11 (API level R) by turning emoji into bracketed
 * Chinese tags, and leaves text unchanged on newer versions. processDanmakuContent first
 * substitutes each known emoji from the fixed map. It then passes the result to
 * replaceRemainingEmoji, which maps any remaining code point in the listed symbol ranges to a
 * generic tag. Because the tags are plain CJK text, the second pass leaves them intact.
 * isEmojiSupported uses the same version split, and processDanmakuList applies the content rewrite
 * to each element.
 */
package com.example.stockdanmaku

import android.os.Build

/**
 * Emoji兼容性处理工具类
 * 用于在Android 11以下版本中处理emoji显示问题
 */
object EmojiCompatHelper {
    
    /**
     * Android 11以下版本的emoji替换映射表
     */
    private val emojiReplacementMap = mapOf(
        // 股票相关emoji
        "📈" to "[涨]",
        "📉" to "[跌]", 
        "📊" to "[图表]",
        "💹" to "[涨]",
        "🔥" to "[热]",
        "💥" to "[炸]",
        "💰" to "[钱]",
        "✨" to "[星]",
        "🎉" to "[庆]",
        "😭" to "[哭]",
        
        // 表情相关
        "😄" to "[笑]",
        "😊" to "[笑]", 
        "😢" to "[哭]",
        "😡" to "[怒]",
        "😍" to "[爱]",
        "🙏" to "[谢]",
        "👏" to "[掌]",
        "💪" to "[强]",
        "🤝" to "[合]",
        "🙌" to "[举]",
        "🤔" to "[思]",
        "🤗" to "[抱]",
        "🤩" to "[喜]",
        "🥳" to "[庆]",
        "😱" to "[惊]",
        "🤯" to "[炸]",
        "😎" to "[酷]",
        
        // 其他符号
        "📱" to "[手机]",
        "👍" to "[赞]",
        "👎" to "[踩]",
        "❤️" to "[心]",
        "💔" to "[心碎]",
        "💖" to "[爱心]",
        "💕" to "[心]",
        "💗" to "[心]",
        "💓" to "[心跳]",
        "💞" to "[心]",
        "❣️" to "[心]",
        "💘" to "[心]",
        "💝" to "[心]",
        
        // 天气和自然
        "🌟" to "[星]",
        "⭐" to "[星]",
        "💫" to "[星]",
        "🌈" to "[彩虹]",
        "☀️" to "[太阳]",
        "🌤️" to "[晴]",
        "⛅" to "[云]",
        "🌥️" to "[云]",
        "☁️" to "[云]",
        "🌦️" to "[雨]",
        "🌧️" to "[雨]", 
        "⛈️" to "[雷]",
        "🌩️" to "[雷]",
        "🌨️" to "[雪]",
        "❄️" to "[雪]",
        "☃️" to "[雪人]",
        "⛄" to "[雪人]",
        "🌬️" to "[风]",
        "💨" to "[风]",
        "🌪️" to "[风]",
        "🌫️" to "[雾]",
        "🌊" to "[浪]",
        "💧" to "[水滴]",
        "💦" to "[汗]",
        "☔" to "[伞]",
        "☂️" to "[伞]"
    )
    
    /**
     * 替换弹幕内容中的emoji
     * @param content 原始弹幕内容
     * @return 处理后的弹幕内容
     */
    fun processDanmakuContent(content: String): String {
        // 如果是Android 11+，直接返回原内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API R and above the string comes back as is, with no map pass and no range pass.
            return content
        }
        
        var processedContent = content
        
        // 替换已知的emoji
        for ((emoji, replacement) in emojiReplacementMap) {
            // Map entries are applied in declaration order, and the contains check only skips the
            // two replace calls when that emoji is absent.
            if (processedContent.contains(emoji)) {
                // The emoji's variation selector, when it follows, goes with it into the tag.
                processedContent = processedContent.replace("$emoji\uFE0F", replacement).replace(emoji, replacement)
            }
        }
        
        // 处理其他可能的emoji（通过Unicode范围检测）
        processedContent = replaceRemainingEmoji(processedContent)
        
        // By here each map emoji has become its tag and each code point in the scanned ranges a
        // generic tag; for example, "📈 up 🚀" becomes "[涨] up [表情]".
        return processedContent
    }
    
    /**
     * 通过Unicode范围检测并替换剩余的emoji
     */
    private fun replaceRemainingEmoji(text: String): String {
        val sb = StringBuilder()
        var i = 0
        
        while (i < text.length) {
            // codePointAt reads a whole surrogate pair, so a supplementary-plane emoji counts as
            // one code point and yields a single tag.
            val codePoint = text.codePointAt(i)
            
            when {
                // 补充平面的符号和表情范围
                codePoint in 0x1F300 until 0x1FA00 -> sb.append("[表情]")
                // 杂项符号
                codePoint in 0x2600..0x26FF -> sb.append("[表情]")
                // 装饰符号
                codePoint in 0x2700..0x27BF -> sb.append("[表情]")
                // 变体选择器
                codePoint == 0xFE0F -> {
                    // 如果前面不是已知emoji，则替换为通用表情
                    if (i > 0) {
                        // codePointBefore reads the text after the map replacements, not the
                        // caller's original input.
                        val prevCodePoint = text.codePointBefore(i)
                        // The selector gets its own tag only after a code point below 0x1F300 that
                        // lies outside both symbol ranges; otherwise it is dropped, so U+2600
                        // U+FE0F becomes a single tag, and a selector after any code point from
                        // 0x1FA00 up is dropped too.
                        if (prevCodePoint < 0x1F300 && 
                            prevCodePoint !in 0x2600..0x26FF &&
                            prevCodePoint !in 0x2700..0x27BF) {
                            sb.append("[表情]")
                        }
                    } else {
                        // A selector at index 0 has nothing before it, so it always becomes a tag.
                        sb.append("[表情]")
                    }
                }
                else -> sb.appendCodePoint(codePoint)
            }
            
            // Advancing by charCount, which is 2 for supplementary code points, keeps the index on
            // code point boundaries.
            i += Character.charCount(codePoint)
        }
        
        return sb.toString()
    }
    
    /**
     * 检查是否支持emoji显示
     * @param emoji 要检查的emoji
     * @return 是否支持显示
     */
    fun isEmojiSupported(emoji: String): Boolean {
        // Android 11+版本支持所有emoji
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Below R the test counts code points, so an empty string returns true and a heart
            // followed by its variation selector, which is two code points, returns false.
            return true
        }
        
        // 低版本只认为单个字符可以显示
        return emoji.codePointCount(0, emoji.length) <= 1
    }
    
    /**
     * 批量处理弹幕列表
     * @param list 原始弹幕列表
     * @return 处理后的弹幕列表
     */
    fun processDanmakuList(list: List<String>): List<String> {
        // Each element is rewritten on its own, and a new list comes back in the same order.
        return list.map { processDanmakuContent(it) }
    }
}
