/*
 * Hides a danmaku TextView when its animation finishes and detaches that animation from it; start
 * and repeat events do nothing.
 */
package com.example.stockdanmaku

import android.view.View
import android.view.animation.Animation
import android.widget.TextView

/**
 * 动画结束监听器
 * 
 * 用于DanmakuServiceV2的showDanmakuWithDuration方法，处理弹幕动画结束的逻辑
 */
class AnimationEndListener(
    private val textView: TextView
) : Animation.AnimationListener {
    
    override fun onAnimationStart(animation: android.view.animation.Animation) {}
    
    override fun onAnimationEnd(animation: android.view.animation.Animation) {
        // GONE rather than INVISIBLE also takes the view out of layout, so the finished message no
        // longer occupies space.
        textView.visibility = View.GONE
        textView.clearAnimation()
    }
    
    override fun onAnimationRepeat(animation: android.view.animation.Animation) {}
}
