// Stand-in for the app's server (the real one can't be had): one route table and one state behind the six
// https://*.example hosts and wss://service.example/ws/v2, following shared/BACKEND.md. WebSocket side: Sockets.kt.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.Date
import java.util.Random
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit.MILLISECONDS
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlin.math.abs

class User(val id: Long, val username: String, var password: String, val phone: String, var nickname: String,
           val isAdmin: Boolean, var vip: Boolean = false, var online: Boolean = false, var adminOnline: Boolean = false,
           val createTime: Long = System.currentTimeMillis() / 1000)
class Session(val userId: Long, val admin: Boolean)
class Stock(val code: String, val name: String, val pinyin: String, val sector: String, var price: Double, val prevClose: Double)
class Danmaku(val messageId: Long, val channel: String, val content: String, val userId: String, val createTime: Long)
class Task(var status: String = "running", var progress: Int = 0, var message: String = "任务已创建",
           var result: Map<String, Int>? = null, var error: String? = null)

internal fun JsonObject.s(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
internal fun JsonObject.b(k: String) = s(k) == "true"

object StubServer {
    private val HOSTS = listOf("backend.example", "service.example", "app-server.example", "app.example", "updates.example", "hotlist.example")
    private const val TOKEN_TTL_S = 7 * 24 * 3600L
    internal val lock = Any()
    internal val gson = GsonBuilder().disableHtmlEscaping().create()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val random = Random()
    private var server: MockWebServer? = null
    private var cert: HeldCertificate? = null
    private var timer: ScheduledExecutorService? = null

    private val users = LinkedHashMap<Long, User>()
    private val tokens = HashMap<String, Session>()
    private val stocks = LinkedHashMap<String, Stock>()
    private val channels = LinkedHashMap<String, MutableList<Danmaku>>()
    private val tasks = HashMap<String, Task>()
    private var version: Map<String, Any> = emptyMap()
    private var words = ""
    private var nextUserId = 1L
    private var nextMessageId = 1L
    private var quoteTime = ""

    /** Serves every host on [address]:443 over HTTPS and makes clients built afterwards trust it; a restart keeps the certificate. */
    fun start(address: String = System.getProperty("stub.addr", "127.0.0.1")): Unit = synchronized(lock) {
        if (server != null || System.getProperty("stub.started") != null) return
        val cert = this.cert ?: HeldCertificate.Builder().commonName("stand-in server")
            .apply { (HOSTS + "localhost" + address).forEach { addSubjectAlternativeName(it) } }.build().also { this.cert = it }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", cert.certificate) }
        val file = System.getProperty("stub.truststore")?.let(::File) ?: File.createTempFile("stub-truststore", ".p12").also { it.deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        reset()
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = handle(request) }
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
            start(InetAddress.getByName(address), 443)
        }
        val tick = System.getProperty("stub.tick.ms", "5000").toLong()
        val ping = System.getProperty("stub.ping.ms", "25000").toLong()
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-timer").apply { isDaemon = true } }.apply {
            scheduleAtFixedRate(::tick, tick, tick, MILLISECONDS)
            scheduleAtFixedRate({ synchronized(lock) { Sockets.sendAll("""{"type":"ping"}""") } }, ping, ping, MILLISECONDS)
        }
        System.setProperty("stub.started", address)
    }

    /** Back to the starting state: data files reloaded, only the seeded accounts left, no danmaku, tokens, tasks or sockets. */
    fun reset(): Unit = synchronized(lock) {
        users.clear(); tokens.clear(); channels.clear(); tasks.clear(); stocks.clear()
        nextUserId = 1; nextMessageId = 1
        rows(dataFile("admins.csv")).forEach { addUser(it[0], it[1], it[2], it.getOrElse(3) { _ -> it[0] }, true) }
        if (stocksFile().isFile) readStocks(stocksFile()).forEach { stocks[it.code] = it }
        else System.err.println("stand-in server: no stock file at ${stocksFile().absolutePath}")
        quoteTime = now()
        words = dataFile("forbidden_words.txt").readLines().filterNot { it.startsWith("#") }.joinToString("\n")
        version = linkedMapOf("version" to "1.0.0", "minSupportedVersion" to "1.0.0", "updateUrl" to "", "forceUpdate" to false, "releaseNotes" to "")
        Sockets.closeAll()
    }

    fun stop(): Unit = synchronized(lock) {
        val s = server ?: return
        Sockets.closeAll(); timer?.shutdownNow(); s.shutdown()
        server = null; timer = null
        System.clearProperty("stub.started")
    }

    // ---- data files ----
    private fun dataFile(name: String) = File(System.getProperty("stub.data", "stubs/data"), name)
    private fun stocksFile() = System.getProperty("stub.stocks")?.let(::File) ?: dataFile("stocks.csv")
    private fun rows(f: File) = f.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { it.split(",").map(String::trim) }
    private fun readStocks(f: File) = rows(f).map { Stock(it[0], it[1], it[2], it[3], it[4].toDouble(), it[5].toDouble()) }
    private fun loadStocks(): List<Stock> = stocksFile().let { if (it.isFile) readStocks(it) else throw IllegalStateException("数据文件不存在: ${it.path}") }

    // ---- users and tokens ----
    private fun addUser(name: String, password: String, phone: String, nickname: String, admin: Boolean) =
        User(nextUserId++, name, password, phone, nickname, admin).also { users[it.id] = it }
    private fun byName(name: String) = users.values.firstOrNull { it.username == name }
    private fun userMap(u: User) = linkedMapOf("id" to u.id, "userId" to u.id, "username" to u.username, "nickname" to u.nickname,
        "phone" to u.phone, "vip" to u.vip, "isVip" to u.vip, "isAdmin" to u.isAdmin, "online" to u.online, "createTime" to u.createTime)

    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun sign(data: String) = b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))

    /** JWT (HS256) whose payload ends in "exp":<seconds>}, as LoginActivity reads it. */
    private fun issue(u: User, admin: Boolean): String {
        val now = System.currentTimeMillis() / 1000
        val payload = gson.toJson(linkedMapOf("sub" to u.username, "uid" to u.id, "adm" to admin, "jti" to UUID.randomUUID().toString(), "iat" to now, "exp" to now + TOKEN_TTL_S))
        val data = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(payload.toByteArray())
        return "$data.${sign(data)}".also { tokens[it] = Session(u.id, admin) }
    }

    /** Signature and exp checked, then the token must still be live (not forced out) and its user still exist. */
    private fun session(r: RecordedRequest): Session? {
        val t = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val p = t.split(".")
        if (p.size != 3 || !MessageDigest.isEqual(sign("${p[0]}.${p[1]}").toByteArray(), p[2].toByteArray())) return null
        val exp = runCatching { JsonParser.parseString(String(Base64.getUrlDecoder().decode(p[1]))).asJsonObject["exp"].asLong }.getOrNull()
        if (exp == null || exp * 1000 < System.currentTimeMillis()) return null
        return tokens[t]?.takeIf { users.containsKey(it.userId) }
    }

    // ---- stocks ----
    private fun round(x: Double, s: Stock) = if (s.sector == "ETF") Math.round(x * 1000) / 1000.0 else Math.round(x * 100) / 100.0
    private fun pct(s: Stock) = Math.round((s.price - s.prevClose) / s.prevClose * 10000) / 100.0
    private fun find(code: String) = stocks[code] ?: stocks[code.lowercase()] ?: stocks[code.trimStart { it in 'a'..'z' || it in 'A'..'Z' }]
    private fun quote(s: Stock, code: String = s.code) = linkedMapOf("code" to code, "name" to s.name, "price" to s.price,
        "change" to round(s.price - s.prevClose, s), "changePercent" to pct(s), "pinyinInitial" to s.pinyin, "sector" to s.sector, "time" to quoteTime)

    private fun tick() = synchronized(lock) {
        stocks.values.forEach { s -> s.price = round((s.price * (1 + (random.nextDouble() - 0.5) * 0.004)).coerceIn(s.prevClose * 0.9, s.prevClose * 1.1), s) }
        quoteTime = now()
        while (server?.takeRequest(0, MILLISECONDS) != null) Unit // MockWebServer keeps every request otherwise
    }

    /** Matches code (prefix letters ignored), name, pinyin initials and sector; best matches first. */
    private fun search(keyword: String): List<Map<String, Any>> {
        val k = keyword.trim().uppercase()
        if (k.isEmpty()) return emptyList()
        val digits = k.trimStart { it in 'A'..'Z' }.ifEmpty { k }
        return stocks.values.mapNotNull { s ->
            when {
                s.code.uppercase() == k || s.code == digits -> 0
                s.code.uppercase().contains(digits) -> 1
                s.name.uppercase().contains(k) -> 2
                s.pinyin.startsWith(k) -> 3
                s.pinyin.contains(k) -> 4
                s.sector.uppercase().contains(k) -> 5
                else -> null
            }?.let { it to s }
        }.sortedBy { it.first }.take(20).map { quote(it.second) }
    }

    /** Top 10 by danmaku count on stock:<code> in the type's window, then by |changePercent|. */
    private fun hot(type: String): List<Map<String, String>> {
        fun day(d: Long) = LocalDate.now().plusDays(d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val now = System.currentTimeMillis()
        val window = when (type) { "today" -> day(0) until Long.MAX_VALUE; "yesterday" -> day(-1) until day(0)
            "3h" -> now - 3 * 3600_000 until Long.MAX_VALUE; else -> now - 3600_000 until Long.MAX_VALUE }
        val counts = HashMap<Stock, Int>()
        channels.forEach { (ch, list) ->
            val s = if (ch.startsWith("stock:")) find(ch.removePrefix("stock:")) else null
            val n = list.count { it.createTime in window }
            if (s != null && n > 0) counts.merge(s, n, Int::plus)
        }
        return stocks.values.sortedWith(compareByDescending<Stock> { counts[it] ?: 0 }.thenByDescending { abs(pct(it)) }).take(10)
            .mapIndexed { i, s ->
                val n = counts[s] ?: 0
                val level = when { n == 0 -> if (pct(s) >= 0) "涨幅 +${pct(s)}%" else "跌幅 ${pct(s)}%"
                    i == 0 -> "热度飙升中 · ${n}条弹幕"; i < 3 -> "热议中 · ${n}条弹幕"; else -> "${n}条弹幕" }
                mapOf("code" to s.code, "name" to s.name, "hotLevel" to level)
            }
    }

    /** Compares the file's rows (those [keep] selects) with the table and applies the difference. */
    private fun sync(rows: List<Stock>, keep: (Stock) -> Boolean, delete: Boolean): Map<String, Int> = synchronized(lock) {
        val wanted = rows.filter(keep)
        var saved = 0; var updated = 0; var skipped = 0
        for (n in wanted) {
            val o = stocks[n.code]
            when {
                o == null -> saved++
                o.name != n.name || o.pinyin != n.pinyin || o.sector != n.sector || o.prevClose != n.prevClose -> updated++
                else -> { skipped++; continue }
            }
            stocks[n.code] = n
        }
        val gone = if (delete) stocks.values.filter { s -> keep(s) && wanted.none { it.code == s.code } }.map { it.code } else emptyList()
        gone.forEach { stocks.remove(it) }
        linkedMapOf("savedCount" to saved, "updatedCount" to updated).apply {
            if (delete) put("deletedCount", gone.size); put("skippedCount", skipped); put("totalCount", wanted.size)
        }
    }

    private fun startTask(all: Boolean): String {
        val id = UUID.randomUUID().toString().take(8)
        val t = Task().also { tasks[id] = it }
        thread(isDaemon = true, name = "stub-task-$id") {
            fun step(p: Int, m: String) { synchronized(lock) { t.progress = p; t.message = m }; Thread.sleep(700) }
            try {
                step(10, "正在读取数据文件…")
                val rows = loadStocks()
                step(40, "已读取 ${rows.size} 条记录，正在比对…")
                step(70, "正在写入股票表…")
                synchronized(lock) {
                    if (tasks[id] === t) { t.result = sync(rows, { all || it.sector != "ETF" }, true); t.progress = 100; t.message = "更新完成"; t.status = "completed" }
                }
            } catch (e: Exception) {
                synchronized(lock) { t.status = "failed"; t.message = "更新失败"; t.error = e.message ?: e.toString() }
            }
        }
        return id
    }

    // ---- danmaku ----
    internal fun dmap(d: Danmaku) = linkedMapOf<String, Any>("messageId" to d.messageId, "channel" to d.channel, "content" to d.content,
        "userId" to d.userId, "createTime" to d.createTime)

    /** Stores and fans out; tells sockets to refresh hot lists when today's list changes. */
    internal fun post(userId: String, content: String, channel: String): Danmaku {
        val before = if (channel.startsWith("stock:")) hot("today") else null
        val d = Danmaku(nextMessageId++, channel, content, userId, System.currentTimeMillis())
        channels.getOrPut(channel) { ArrayList() }.add(d)
        Sockets.fanOut(d)
        if (before != null && before.map { it["code"] } != hot("today").map { it["code"] }) Sockets.sendAll("""{"type":"hot_stock_update"}""")
        return d
    }

    // ---- HTTP ----
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
    private fun text(code: Int, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body)
    private fun fail(code: Int, msg: String) = json(code, mapOf("success" to false, "code" to code, "message" to msg, "error" to msg))
    private val ok = mapOf("success" to true, "message" to "成功")

    private fun handle(r: RecordedRequest): MockResponse =
        try { synchronized(lock) { route(r) } } catch (e: Exception) { fail(400, "请求无效: ${e.message}") }

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath
        val body = r.body.readUtf8()
        val j by lazy { JsonParser.parseString(body.ifBlank { "{}" }).asJsonObject }
        if (path == "/ws/v2") return MockResponse().withWebSocketUpgrade(Sock())
        val me = session(r)
        val meUser = me?.let { users[it.userId] }
        val admin = meUser?.isAdmin == true
        if (path.startsWith("/api/admin/") && path != "/api/admin/login" && !admin) return fail(401, "未授权或登录已过期")
        val last = url.pathSegments.last()
        return when ("${r.method} $path") {
            "POST /api/user/register" -> {
                val name = j.s("username"); val phone = j.s("phone")
                when {
                    name.isEmpty() || j.s("password").isEmpty() -> text(400, "用户名和密码不能为空")
                    byName(name) != null -> text(409, "用户名已存在")
                    phone.isNotEmpty() && users.values.any { it.phone == phone } -> text(409, "手机号已注册")
                    else -> json(200, ok + ("user" to userMap(addUser(name, j.s("password"), phone, j.s("nickname").ifEmpty { name }, false))))
                }
            }
            "POST /api/user/login" -> {
                val u = byName(j.s("username")) ?: return text(404, "用户不存在")
                if (u.password != j.s("password")) return text(401, "密码错误")
                if (u.online && !j.b("forceLogin")) return json(200, mapOf("code" to 401, "needForceLogin" to true, "message" to "用户已在线"))
                if (j.b("forceLogin")) { tokens.values.removeIf { it.userId == u.id && !it.admin }; Sockets.kick(u) }
                u.online = true
                json(200, linkedMapOf("code" to 200, "token" to issue(u, false), "username" to u.username, "phone" to u.phone,
                    "nickname" to u.nickname, "isAdmin" to u.isAdmin, "isVip" to u.vip, "user" to userMap(u)))
            }
            "POST /api/user/reset-password" -> {
                val u = byName(j.s("username"))?.takeIf { it.phone == j.s("phone") } ?: return text(400, "用户名与手机号不匹配")
                if (j.s("password").isEmpty()) return text(400, "新密码不能为空")
                u.password = j.s("password"); json(200, ok)
            }
            "POST /api/user/logout" -> { (meUser ?: return fail(401, "未登录")).online = false; json(200, ok) }
            "GET /api/user/info" -> {
                val u = meUser ?: return fail(401, "未登录")
                json(200, mapOf("id" to u.id.toString(), "username" to u.username, "nickname" to u.nickname, "phone" to u.phone, "vip" to u.vip))
            }
            "POST /api/user/nickname" -> {
                val u = meUser ?: return fail(401, "未登录")
                u.nickname = j.s("nickname").trim().ifEmpty { return fail(400, "昵称不能为空") }; json(200, ok + ("nickname" to u.nickname))
            }
            "POST /api/user/delete" -> {
                val u = meUser ?: return fail(401, "未登录")
                users.remove(u.id); tokens.values.removeIf { it.userId == u.id }; json(200, ok)
            }
            "GET /api/test/chinese" -> text(200, "中文连接正常")

            "GET /api/stock/search/fuzzy", "GET /api/stocks/search/fuzzy" -> json(200, search(url.queryParameter("keyword").orEmpty()))
            "GET /api/stocks/all" -> json(200, stocks.values.map { quote(it) })
            "GET /api/stock" -> json(200, stocks.values.map { s -> quote(s) + ("danmakuCount" to (channels["stock:${s.code.trimStart { it.isLetter() }}"]?.size ?: 0)) })
            "POST /api/stock/realtime/batch" -> json(200, JsonParser.parseString(body).asJsonArray.mapNotNull { e -> find(e.asString)?.let { quote(it, e.asString) } })

            "GET /api/v2/danmaku/public/history" -> json(200, channels["public"].orEmpty().map(::dmap))
            "POST /api/v2/danmaku" -> {
                if (j.s("content").isBlank()) return fail(400, "弹幕内容不能为空")
                json(200, ok + ("messageId" to post(j.s("userId"), j.s("content"), j.s("channel").ifEmpty { "public" }).messageId))
            }

            "GET /api/v2/version" -> json(200, version)
            "POST /api/v2/version" -> {
                if (!admin) return fail(401, "未授权或登录已过期")
                version = linkedMapOf("version" to j.s("version"), "minSupportedVersion" to j.s("minSupportedVersion"),
                    "updateUrl" to j.s("updateUrl"), "forceUpdate" to j.b("forceUpdate"), "releaseNotes" to j.s("releaseNotes"))
                json(200, ok)
            }

            "POST /api/admin/login" -> {
                val u = byName(j.s("username"))?.takeIf { it.isAdmin && it.password == j.s("password") } ?: return text(401, "管理员账号或密码错误")
                if (u.adminOnline && !j.b("forceLogin")) return json(200, mapOf("code" to 401, "message" to "管理员已在线"))
                if (j.b("forceLogin")) tokens.values.removeIf { it.userId == u.id && it.admin }
                u.adminOnline = true
                json(200, mapOf("code" to 200, "token" to issue(u, true), "username" to u.username))
            }
            "POST /api/admin/logout" -> { meUser!!.adminOnline = false; json(200, ok) }
            "GET /api/admin/stats" -> json(200, mapOf("totalUsers" to users.size, "onlineUsers" to users.values.count { it.online },
                "totalDanmakus" to channels.values.sumOf { it.size }, "pendingReports" to 0))
            "GET /api/admin/users" -> {
                val q = url.queryParameter("query").orEmpty().trim()
                json(200, mapOf("users" to users.values.filter { q in it.username || q in it.nickname || q in it.phone || q == it.id.toString() }.map(::userMap)))
            }
            "POST /api/admin/users/set-vip" -> {
                val u = j.s("userId").toLongOrNull()?.let { users[it] } ?: return fail(404, "用户不存在")
                u.vip = j.b("isVip"); json(200, mapOf("success" to true, "message" to if (u.vip) "已设为VIP" else "已取消VIP"))
            }
            "GET /api/admin/danmaku/display" -> {
                val all = channels.values.flatten().sortedByDescending { it.messageId }
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                json(200, mapOf("danmakus" to all.map { dmap(it) + ("createTime" to fmt.format(Date(it.createTime))) }, "total" to all.size))
            }
            "POST /api/admin/danmaku/delete" -> {
                val id = j.s("messageId").toLongOrNull()
                if (channels[j.s("channel")]?.removeIf { it.messageId == id } == true) json(200, ok) else fail(404, "弹幕不存在")
            }
            "POST /api/admin/stocks/update-async", "POST /api/admin/stocks/update-all-async" -> json(200, mapOf("taskId" to startTask(path.contains("-all-"))))
            "POST /api/admin/stocks/update-etf", "POST /api/admin/stocks/update", "POST /api/admin/stocks/update-all" -> {
                val etf = last == "update-etf"
                val c = try { sync(loadStocks(), { last == "update-all" || (it.sector == "ETF") == etf }, !etf) }
                    catch (e: Exception) { return json(200, mapOf("success" to false, "message" to e.message)) }
                json(200, mapOf("success" to true, "message" to "更新完成") + if (last == "update") mapOf("stockNew" to c["savedCount"],
                    "stockUpdated" to c["updatedCount"], "stockDelisted" to c["deletedCount"]) else c)
            }
            "GET /api/admin/forbidden-words" -> text(200, words)
            "POST /api/admin/forbidden-words/edit" -> { words = body; json(200, ok) }
            "POST /api/admin/forbidden-words" -> {
                val boundary = r.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
                val part = body.split("--$boundary").firstOrNull { boundary.isNotEmpty() && it.contains("name=\"file\"") }
                words = part?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n") ?: return fail(400, "缺少文件")
                json(200, ok)
            }
            else -> when {
                r.method == "GET" && path.startsWith("/api/stock/realtime/") ->
                    find(last)?.let { json(200, quote(it, last)) } ?: fail(404, "股票不存在")
                r.method == "GET" && path.startsWith("/api/hot-stock/") ->
                    json(200, mapOf("code" to 200, "data" to hot(last.takeIf { it in setOf("today", "yesterday", "3h") } ?: "emotion")))
                r.method == "DELETE" && path.startsWith("/api/admin/users/") ->
                    if (last.toLongOrNull()?.let(users::remove) != null) { tokens.values.removeIf { it.userId == last.toLong() }; json(200, ok) } else fail(404, "用户不存在")
                r.method == "GET" && path.startsWith("/api/admin/task/progress/") ->
                    tasks[last]?.let { json(200, it) } ?: json(404, mapOf("status" to "failed", "error" to "任务不存在"))
                else -> fail(404, "接口不存在: ${r.method} $path")
            }
        }
    }
}

/** Runs the stand-in by hand: starts it (address from -Dstub.addr) and blocks. */
fun main() {
    StubServer.start()
    println("stand-in server on ${System.getProperty("stub.started")}:443, trust store ${System.getProperty("javax.net.ssl.trustStore")}")
    Thread.currentThread().join()
}
