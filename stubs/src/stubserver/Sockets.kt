// Stand-in for the app's server: the danmaku WebSocket wss://service.example/ws/v2 (shared/BACKEND.md §5),
// sharing StubServer's state and lock.
package stubserver

import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** One client socket: the userId it authenticated with and the channels it subscribed to. */
internal class Sock : WebSocketListener() {
    var ws: WebSocket? = null
    var userId = ""
    var authed = false
    val channels = HashSet<String>()

    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(StubServer.lock) { ws = webSocket; Sockets.open += this; Unit }
    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(StubServer.lock) { Sockets.handle(this, text) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); onClosed(webSocket, code, reason) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(StubServer.lock) { Sockets.open -= this; Unit }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onClosed(webSocket, 1006, "")
}

internal object Sockets {
    val open = LinkedHashSet<Sock>()

    private fun frame(vararg pairs: Pair<String, Any>) = StubServer.gson.toJson(mapOf(*pairs))
    private fun error(s: Sock, message: String) { s.ws?.send(frame("type" to "error", "message" to message)) }

    fun handle(s: Sock, text: String) {
        if (text == "ping") { s.ws?.send("pong"); return }
        if (text == "pong") return
        val j = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return error(s, "无法解析的消息")
        val type = j.s("type")
        val channel = j.s("channel")
        when {
            type == "auth" -> { s.userId = j.s("userId").trim(); s.authed = s.userId.isNotEmpty(); s.ws?.send(frame("type" to if (s.authed) "auth_success" else "auth_fail")) }
            type == "ping" -> s.ws?.send(frame("type" to "pong"))
            type == "pong" -> Unit
            !s.authed -> error(s, "请先认证")
            type == "subscribe" && channel.isNotEmpty() -> { s.channels += channel; s.ws?.send(frame("type" to "subscribe_success", "channel" to channel)) }
            type == "unsubscribe" && channel.isNotEmpty() -> { s.channels -= channel; s.ws?.send(frame("type" to "unsubscribe_success", "channel" to channel)) }
            type == "danmaku" && j.s("content").isNotBlank() -> StubServer.post(s.userId, j.s("content"), channel.ifEmpty { "public" })
            else -> error(s, "无效的消息: $type")
        }
    }

    /** `public` reaches every authenticated socket, `stock:*` its subscribers; the sender always gets its own. */
    fun fanOut(d: Danmaku) {
        val f = frame("type" to "danmaku", "data" to StubServer.dmap(d))
        open.filter { it.authed && (d.channel == "public" || d.channel in it.channels || it.userId == d.userId) }.forEach { it.ws?.send(f) }
    }

    fun sendAll(text: String) = open.forEach { it.ws?.send(text) }

    /** A forced login: the account's older sockets get the text the app treats as "logged in elsewhere". */
    fun kick(u: User) = open.filter { it.authed && (it.userId == u.username || it.userId == u.phone) }.forEach {
        error(it, "您的账号已在其他设备登录"); it.authed = false; it.channels.clear()
    }

    fun closeAll() { open.toList().forEach { it.ws?.close(1001, "server reset") }; open.clear() }
}
