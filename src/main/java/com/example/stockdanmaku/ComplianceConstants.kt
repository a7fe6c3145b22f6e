/*
 * Fixed strings for the compliance notice and the titles of its declaration, user agreement and
 * privacy policy.
 */
package com.example.stockdanmaku

/**
 * 合规常量管理类
 */
object ComplianceConstants {
    // 合规声明
    const val COMPLIANCE_TEXT = "本平台仅提供行情展示与用户交流，不构成投资建议，不提供交易服务。\n市场有风险，投资需谨慎。"
    const val COMPLIANCE_DECLARATION = "合规声明"
    const val USER_AGREEMENT = "用户协议"
    const val PRIVACY_POLICY = "隐私政策"
}
