package com.example.stockdanmaku

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows one of four static documents (about, privacy policy, compliance, user agreement), chosen
 * by the "type" string extra. Each page is built inline as HTML, so none of them needs network
 * access.
 */
class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var backButton: LinearLayout
    private lateinit var title: TextView

    /**
     * Suppresses the lint warning raised by enabling JavaScript below. The pages shown come only
     * from the inline markup in this class.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // The layout must define these ids with these view types. findViewById casts to the
        // declared property type, so a mismatch throws ClassCastException here.
        backButton = findViewById(R.id.back_button)
        title = findViewById(R.id.title)
        webView = findViewById(R.id.web_view)

        // The back control only closes this activity, returning to whatever launched it.
        backButton.setOnClickListener { finish() }

        // A missing extra becomes "", and like any unrecognised value it matches no branch: the
        // title keeps its layout text and the WebView loads nothing.
        val type = intent.getStringExtra("type") ?: ""
        when (type) {
            "about" -> {
                title.text = "关于我们"
                loadAbout()
            }
            "privacy_policy" -> {
                title.text = "隐私政策"
                loadPrivacyPolicy()
            }
            "compliance" -> {
                title.text = "合规声明"
                loadComplianceDeclaration()
            }
            "user_agreement" -> {
                title.text = "用户协议"
                loadUserAgreement()
            }
        }

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser app.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
    }

    private fun loadUserAgreement() {
        // With box-sizing: border-box the 600px max-width includes the 24px padding on each side,
        // leaving at most 552px for text. trimIndent strips the shared leading whitespace and
        // drops the blank first and last lines of the literal.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>用户协议</title>
                <style>
                    * { margin: 0; padding: 0; box-sizing: border-box; }
                    body { 
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, 'Helvetica Neue', Arial, sans-serif; 
                        background: linear-gradient(135deg, #0a0e1a 0%, #1a1a2e 100%);
                        min-height: 100vh;
                        padding: 20px;
                        line-height: 1.8;
                    }
                    .container { 
                        max-width: 600px; 
                        margin: 0 auto; 
                        background: #1e293b;
                        border-radius: 16px;
                        padding: 24px;
                        box-shadow: 0 8px 32px rgba(0, 0, 0, 0.3);
                    }
                    h1 { 
                        color: #00e5ff; 
                        text-align: center; 
                        font-size: 24px;
                        font-weight: 600;
                        margin-bottom: 24px;
                        padding-bottom: 16px;
                        border-bottom: 1px solid #2d3748;
                    }
                    h2 { 
                        color: #f1f5f9; 
                        font-size: 16px;
                        font-weight: 600;
                        margin-top: 20px;
                        margin-bottom: 12px;
                        display: flex;
                        align-items: center;
                    }
                    h2::before {
                        content: '•';
                        color: #00e5ff;
                        margin-right: 8px;
                    }
                    p { 
                        color: #94a3b8; 
                        font-size: 14px;
                        margin-bottom: 12px;
                        text-align: justify;
                    }
                    .highlight {
                        color: #7c4dff;
                        font-weight: 500;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <h1>用户协议</h1>
                    <p>欢迎使用<span class="highlight">盘口说</span>App！本协议是您与盘口说之间关于使用本App的法律协议。</p>
                    
                    <h2>协议接受</h2>
                    <p>通过注册、登录或使用本App，您确认已阅读、理解并同意受本协议的约束。</p>
                    
                    <h2>用户账户</h2>
                    <p>您需要创建一个账户才能使用本App的全部功能。您应确保账户信息的真实性和准确性。</p>
                    
                    <h2>用户行为规范</h2>
                    <p>您在使用本App时，不得发布违法、违规或有害的内容。</p>
                    
                    <h2>知识产权</h2>
                    <p>本App的所有内容和功能均受知识产权保护，未经授权不得使用。</p>
                    
                    <h2>免责声明</h2>
                    <p>本平台仅提供行情展示与用户交流，不构成投资建议，不提供交易服务。市场有风险，投资需谨慎。</p>
                    
                    <h2>协议变更</h2>
                    <p>我们可能会不时更新本协议，您应定期查看。</p>
                    
                    <h2>终止</h2>
                    <p>如您违反本协议，我们有权终止您的账户。</p>
                </div>
            </body>
            </html>
        """.trimIndent()
        // loadDataWithBaseURL is used rather than loadData because the CSS holds '#' colour codes,
        // which loadData would read as the start of a URL fragment unless the markup were
        // percent-encoded or Base64. A null base URL leaves the page at about:blank, so relative
        // links or resources in the markup would not resolve. "UTF-8" matches the meta charset so
        // the Chinese text decodes correctly.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    private fun loadPrivacyPolicy() {
        // Same layout as the user agreement page with the accent colours swapped: bullets use
        // #7c4dff and highlights use #00e5ff.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>隐私政策</title>
                <style>
                    * { margin: 0; padding: 0; box-sizing: border-box; }
                    body { 
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, 'Helvetica Neue', Arial, sans-serif; 
                        background: linear-gradient(135deg, #0a0e1a 0%, #1a1a2e 100%);
                        min-height: 100vh;
                        padding: 20px;
                        line-height: 1.8;
                    }
                    .container { 
                        max-width: 600px; 
                        margin: 0 auto; 
                        background: #1e293b;
                        border-radius: 16px;
                        padding: 24px;
                        box-shadow: 0 8px 32px rgba(0, 0, 0, 0.3);
                    }
                    h1 { 
                        color: #00e5ff; 
                        text-align: center; 
                        font-size: 24px;
                        font-weight: 600;
                        margin-bottom: 24px;
                        padding-bottom: 16px;
                        border-bottom: 1px solid #2d3748;
                    }
                    h2 { 
                        color: #f1f5f9; 
                        font-size: 16px;
                        font-weight: 600;
                        margin-top: 20px;
                        margin-bottom: 12px;
                        display: flex;
                        align-items: center;
                    }
                    h2::before {
                        content: '•';
                        color: #7c4dff;
                        margin-right: 8px;
                    }
                    p { 
                        color: #94a3b8; 
                        font-size: 14px;
                        margin-bottom: 12px;
                        text-align: justify;
                    }
                    .highlight {
                        color: #00e5ff;
                        font-weight: 500;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <h1>隐私政策</h1>
                    <p><span class="highlight">盘口说</span>致力于保护您的隐私。本政策说明了我们如何收集、使用和保护您的个人信息。</p>
                    
                    <h2>信息收集</h2>
                    <p>我们可能收集您的设备信息、使用数据和个人信息。</p>
                    
                    <h2>信息使用</h2>
                    <p>我们使用收集的信息来提供和改进服务，以及与您沟通。</p>
                    
                    <h2>信息保护</h2>
                    <p>我们采取安全措施保护您的信息。</p>
                    
                    <h2>信息共享</h2>
                    <p>我们不会向第三方共享您的个人信息，除非法律要求。</p>
                    
                    <h2>您的权利</h2>
                    <p>您有权访问、修改或删除您的个人信息。</p>
                    
                    <h2>政策变更</h2>
                    <p>我们可能会更新本政策，您应定期查看。</p>
                </div>
            </body>
            </html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    private fun loadComplianceDeclaration() {
        // Shares the document layout but uses #ff4081 as the accent. The .warning background
        // rgba(255, 64, 129, 0.1) is that same colour (0xff, 0x40, 0x81) at 10% opacity, so the
        // two must change together.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>合规声明</title>
                <style>
                    * { margin: 0; padding: 0; box-sizing: border-box; }
                    body { 
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, 'Helvetica Neue', Arial, sans-serif; 
                        background: linear-gradient(135deg, #0a0e1a 0%, #1a1a2e 100%);
                        min-height: 100vh;
                        padding: 20px;
                        line-height: 1.8;
                    }
                    .container { 
                        max-width: 600px; 
                        margin: 0 auto; 
                        background: #1e293b;
                        border-radius: 16px;
                        padding: 24px;
                        box-shadow: 0 8px 32px rgba(0, 0, 0, 0.3);
                    }
                    h1 { 
                        color: #00e5ff; 
                        text-align: center; 
                        font-size: 24px;
                        font-weight: 600;
                        margin-bottom: 24px;
                        padding-bottom: 16px;
                        border-bottom: 1px solid #2d3748;
                    }
                    h2 { 
                        color: #f1f5f9; 
                        font-size: 16px;
                        font-weight: 600;
                        margin-top: 20px;
                        margin-bottom: 12px;
                        display: flex;
                        align-items: center;
                    }
                    h2::before {
                        content: '•';
                        color: #ff4081;
                        margin-right: 8px;
                    }
                    p { 
                        color: #94a3b8; 
                        font-size: 14px;
                        margin-bottom: 12px;
                        text-align: justify;
                    }
                    .highlight {
                        color: #ff4081;
                        font-weight: 500;
                    }
                    .warning {
                        background: rgba(255, 64, 129, 0.1);
                        border-left: 3px solid #ff4081;
                        padding: 12px 16px;
                        margin-top: 16px;
                        border-radius: 0 8px 8px 0;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <h1>合规声明</h1>
                    <p><span class="highlight">盘口说</span>严格遵守相关法律法规，致力于为用户提供合规的服务。</p>
                    
                    <h2>服务性质</h2>
                    <p>本平台仅提供行情展示与用户交流，不构成投资建议，不提供交易服务。</p>
                    
                    <h2>风险提示</h2>
                    <p>市场有风险，投资需谨慎。用户应自行承担投资风险。</p>
                    
                    <h2>内容规范</h2>
                    <p>用户发布的内容应符合法律法规和公序良俗。</p>
                    
                    <h2>信息真实性</h2>
                    <p>我们尽力确保信息的准确性，但不保证信息的完整性和及时性。</p>
                    
                    <h2>合规监督</h2>
                    <p>我们接受相关监管部门的监督和检查。</p>
                    
                    <div class="warning">
                        <p style="color: #ff4081; font-weight: 500; margin-bottom: 8px;">⚠️ 风险警示</p>
                        <p style="font-size: 13px;">投资有风险，入市需谨慎。本平台不提供任何投资建议，用户应自主决策并承担投资风险。</p>
                    </div>
                </div>
            </body>
            </html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    private fun loadAbout() {
        // versionName is nullable, and Kotlin interpolates a null as the text "null", so the badge
        // would then read "Vnull". Flags 0 request no extra package details.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        // Kotlin raw strings still expand "$name" templates, which is how the version reaches the
        // badge; a literal dollar sign added to this markup would need ${'$'}. The body is a flex
        // container with min-height 100vh, so the card sits mid-screen. With border-box the 400px
        // card keeps 336px inside its 32px padding.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>关于我们</title>
                <style>
                    * { margin: 0; padding: 0; box-sizing: border-box; }
                    body { 
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, 'Helvetica Neue', Arial, sans-serif; 
                        background: linear-gradient(135deg, #0a0e1a 0%, #1a1a2e 100%);
                        min-height: 100vh;
                        padding: 20px;
                        display: flex;
                        justify-content: center;
                        align-items: center;
                    }
                    .container { 
                        max-width: 400px; 
                        width: 100%;
                        background: #1e293b;
                        border-radius: 20px;
                        padding: 32px;
                        box-shadow: 0 8px 32px rgba(0, 0, 0, 0.4);
                        text-align: center;
                    }
                    .logo {
                        width: 80px;
                        height: 80px;
                        margin: 0 auto 24px;
                        background: linear-gradient(135deg, #00e5ff, #7c4dff);
                        border-radius: 20px;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        font-size: 36px;
                        color: #0a0e1a;
                        font-weight: bold;
                        box-shadow: 0 4px 20px rgba(0, 229, 255, 0.3);
                    }
                    h1 { 
                        color: #f1f5f9; 
                        font-size: 20px;
                        font-weight: 600;
                        margin-bottom: 8px;
                    }
                    .subtitle {
                        color: #94a3b8;
                        font-size: 14px;
                        margin-bottom: 24px;
                    }
                    .version {
                        display: inline-block;
                        background: #00e5ff;
                        color: #0a0e1a;
                        padding: 4px 16px;
                        border-radius: 20px;
                        font-size: 14px;
                        font-weight: 600;
                        margin-bottom: 24px;
                    }
                    .info {
                        text-align: left;
                        border-top: 1px solid #2d3748;
                        padding-top: 20px;
                    }
                    .info-item {
                        display: flex;
                        justify-content: space-between;
                        align-items: center;
                        padding: 12px 0;
                        border-bottom: 1px solid #1a2234;
                    }
                    .info-item:last-child {
                        border-bottom: none;
                    }
                    .info-label {
                        color: #64748b;
                        font-size: 14px;
                    }
                    .info-value {
                        color: #f1f5f9;
                        font-size: 14px;
                        font-weight: 500;
                    }
                    .copyright {
                        margin-top: 24px;
                        color: #64748b;
                        font-size: 12px;
                    }
                    .gradient-text {
                        background: linear-gradient(135deg, #00e5ff, #7c4dff);
                        -webkit-background-clip: text;
                        -webkit-text-fill-color: transparent;
                        background-clip: text;
                        font-weight: 600;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <div class="logo">盘</div>
                    <h1>盘口说</h1>
                    <p class="subtitle">股票弹幕评论社区，散户之家！</p>
                    <div class="version">V$version</div>
                    
                    <div class="info">
                        <div class="info-item">
                            <span class="info-label">开发者</span>
                            <span class="info-value">张三</span>
                        </div>
                        <div class="info-item">
                            <span class="info-label">联系方式</span>
                            <span class="info-value">support@mail.example</span>
                        </div>
                        <div class="info-item">
                            <span class="info-label">服务时间</span>
                            <span class="info-value">全天24小时</span>
                        </div>
                    </div>
                    
                    <div class="copyright">
                        <p>© 2026 个人开发者</p>
                        <p style="margin-top: 4px;">保留所有权利</p>
                    </div>
                </div>
            </body>
            </html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
