// Stand-in for the app's backend (test-side only, never shipped): a small HTTP/JSON server on the
// JDK's built-in HttpServer with in-memory state. This file: the core (routing, tokens) and the
// accounts, devices, setup links and family binding endpoints.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** A refusal: becomes `{"error": msg}` with the given 4xx status. */
class Fail(val code: Int, msg: String) : RuntimeException(msg)
fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)
/** A non-JSON reply (served audio). */
class Raw(val type: String, val bytes: ByteArray)

fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }
fun JSONArray.strings() = (0 until length()).map { optString(it).trim() }.filter { it.isNotEmpty() }
fun JSONArray.objs() = (0 until length()).mapNotNull { optJSONObject(it) }
val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
fun stamp(t: LocalDateTime = LocalDateTime.now()): String = t.format(STAMP)
fun today(): LocalDate = LocalDate.now()
fun newToken() = UUID.randomUUID().toString().replace("-", "")

class User(val id: String, var name: String, val role: String, var phone: String = "", var password: String? = null,
           val bindCode: String = "") {
    fun json() = obj("id" to id, "name" to name, "role" to role, "phone" to phone, "bind_code" to bindCode)
}
class Device(val id: String, val uid: String, val fp: String, val loose: String, val cls: String, val label: String,
             var seen: LocalDateTime = LocalDateTime.now()) {
    fun json() = obj("id" to id, "label" to label, "last_seen" to stamp(seen))
}
class Bind(val family: String, val elder: String, val relation: String)
class Code(val code: String, val until: Long)
class Link(val elder: String, val until: Long)

/** One request: body fields, query parameters, path parts and the caller (from the Bearer token). */
class Req(val be: Backend, val body: JSONObject, val q: Map<String, String>, val pathArgs: List<String>, val auth: String?) {
    val user: User by lazy { be.userOf(auth) }
    /** A field from the JSON body, else from the query string, trimmed. */
    fun s(k: String): String = (if (body.has(k) && !body.isNull(k)) body.optString(k) else q[k] ?: "").trim()
    fun need(k: String, label: String) = s(k).ifEmpty { fail(400, "请填写$label") }
    /** The user an `elder_id` names: "me"/blank = the caller, else an elder bound to the caller. */
    fun target(k: String = "elder_id") = be.access(user, s(k))
}

class Backend private constructor() {
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService
    private class Route(val method: String, val rx: Regex, val auth: Boolean, val h: (Req) -> Any?)
    private val routes = ArrayList<Route>()
    private var seq = 1000
    fun nextId() = (++seq).toString()

    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, Pair<String, String?>>()   // token -> (user id, device id)
    val devices = ArrayList<Device>()
    val binds = ArrayList<Bind>()
    private val codes = HashMap<String, Code>()             // "phone|purpose" -> code
    private val lastCodes = HashMap<String, String>()
    private val links = HashMap<String, Link>()             // setup link token -> elder
    /** Crash reports the app posted ({version, trace}), newest last. */
    val crashReports = ArrayList<JSONObject>()
    val meds = Meds(this)
    val health = Health(this)
    val services = Services(this)

    companion object {
        const val SETUP_URL = "yaoanxin://setup?token="
        @JvmStatic fun start(): Backend = start(0)
        @JvmStatic fun start(port: Int): Backend = Backend().apply { open(port) }
        /** Runs the stand-in on its own: `stubs.Backend [port]`. */
        @JvmStatic fun main(args: Array<String>) {
            val b = start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println("backend stand-in at ${b.url()}")
            Thread.currentThread().join()
        }
    }

    fun port(): Int = server.address.port
    fun url(): String = "http://127.0.0.1:${port()}"
    @Synchronized fun lastCode(phone: String): String? = lastCodes[phone]
    fun stop() { server.stop(0); pool.shutdownNow() }

    fun on(method: String, path: String, auth: Boolean = true, h: (Req) -> Any?) {
        routes += Route(method, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), auth, h)
    }

    private fun open(port: Int) {
        authRoutes(); familyRoutes(); meds.routes(); health.routes(); services.routes()
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        val out: Any? = try {
            val path = ex.requestURI.rawPath
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (e: Exception) { fail(400, "请求格式不对") }
            val hits = routes.mapNotNull { r -> r.rx.matchEntire(path)?.let { r to it } }
            val (r, m) = hits.firstOrNull { it.first.method == ex.requestMethod } ?: fail(if (hits.isEmpty()) 404 else 405, "没有这个接口")
            val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            synchronized(this) {
                val req = Req(this, body, q, m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }, auth)
                if (r.auth) req.user
                r.h(req) ?: obj("ok" to true)
            }
        } catch (f: Fail) { status = f.code; obj("error" to f.message)
        } catch (e: Exception) { status = 500; e.printStackTrace(); obj("error" to "服务器出错了：$e") }
        val (type, bytes) = if (out is Raw) out.type to out.bytes
            else "application/json; charset=utf-8" to out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    // ---- users, tokens, devices ----
    fun userOf(token: String?): User {
        if (token.isNullOrBlank()) fail(401, "请先登录")
        val (uid, dev) = tokens[token] ?: fail(401, "登录已失效，请重新登录")
        devices.find { it.id == dev }?.seen = LocalDateTime.now()
        return users[uid] ?: fail(401, "账号已不存在，请重新登录")
    }

    fun access(u: User, id: String): User {
        if (id.isEmpty() || id == "me" || id == u.id) return u
        val e = users[id] ?: fail(404, "找不到这位老人")
        if (binds.none { it.family == u.id && it.elder == id }) fail(403, "你还没有绑定这位老人")
        return e
    }

    fun newUser(name: String, role: String, phone: String = "", password: String? = null): User {
        val code = if (role != "elder") "" else generateSequence { Random.nextInt(100000, 1000000).toString() }
            .first { c -> users.values.none { it.bindCode == c } }
        return User(nextId(), name, role, phone, password, code).also { users[it.id] = it }
    }

    private fun sameDevice(d: Device, b: JSONObject): Boolean {
        val fp = b.optString("fingerprint")
        return if (fp.isNotEmpty() && d.fp.isNotEmpty()) fp == d.fp
        else b.optString("loose_fp").let { it.isNotEmpty() && it == d.loose && b.optString("dev_class") == d.cls }
    }

    /** Issues a token; with device fields in the body the device is recorded (or refreshed) for the user. */
    fun session(u: User, b: JSONObject, withDevice: Boolean = true): JSONObject {
        var dev: Device? = null
        if (withDevice && (b.optString("fingerprint").isNotEmpty() || b.optString("loose_fp").isNotEmpty())) {
            dev = devices.find { it.uid == u.id && sameDevice(it, b) }?.apply { seen = LocalDateTime.now() }
                ?: Device(nextId(), u.id, b.optString("fingerprint"), b.optString("loose_fp"), b.optString("dev_class"),
                    b.optString("device_label").ifBlank { b.optString("dev_class").ifBlank { "未知设备" } }).also { devices += it }
        }
        val t = newToken()
        tokens[t] = u.id to dev?.id
        return obj("token" to t, "user" to u.json())
    }

    private fun dropDevice(d: Device) { devices.remove(d); tokens.values.removeIf { it.second == d.id } }

    private fun byPhone(phone: String) = users.values.find { it.phone.isNotEmpty() && it.phone == phone }

    private fun checkPhone(phone: String) { if (!Regex("^1\\d{10}$").matches(phone)) fail(400, "请输入正确的11位手机号") }

    private fun checkPassword(p: String, again: String?) {
        if (p.length < 8 || !p.any { it.isLetter() } || !p.any { it.isDigit() }) fail(400, "密码至少8位，需同时包含字母和数字")
        if (again != null && again != p) fail(400, "两次输入的密码不一致")
    }

    /** Checks (and uses up) the SMS code sent to phone for purpose. */
    private fun useCode(phone: String, purpose: String, code: String) {
        if (code.isEmpty()) fail(400, "请输入短信验证码")
        val c = codes["$phone|$purpose"]
        if (c == null || c.until < System.currentTimeMillis()) fail(400, "验证码已过期，请重新获取")
        if (c.code != code) fail(400, "验证码不正确")
        codes.remove("$phone|$purpose")
    }

    private fun Req.code() = s("code").ifEmpty { s("sms_code") }
    private fun Req.again() = if (body.has("confirm_password")) body.optString("confirm_password") else null

    private fun authRoutes() {
        on("POST", "/api/auth/send-code", auth = false) { r ->
            val phone = r.s("phone"); checkPhone(phone)
            val purpose = r.s("purpose").ifEmpty { r.s("scene") }.ifEmpty { "login" }
            val known = byPhone(phone)
            when (purpose) {
                "register", "bind" -> if (known != null) fail(409, "这个手机号已经注册过了")
                "delete" -> if (known == null || known.id != r.user.id) fail(403, "只能给自己的手机号发注销验证码")
                else -> if (known == null) fail(404, "这个手机号还没有注册")
            }
            val code = Random.nextInt(0, 1000000).toString().padStart(6, '0')
            codes["$phone|$purpose"] = Code(code, System.currentTimeMillis() + 5 * 60_000)
            lastCodes[phone] = code
            println("[短信] $phone（$purpose）验证码：$code，5分钟内有效")
            obj("ok" to true, "expires_in" to 300)
        }
        on("POST", "/api/auth/register", auth = false) { r ->
            val role = r.s("role")
            if (role != "elder" && role != "family") fail(400, "请选择是老人还是子女")
            val name = r.need("name", "姓名"); val phone = r.s("phone"); checkPhone(phone)
            val pwd = r.body.optString("password"); checkPassword(pwd, r.again())
            if (byPhone(phone) != null) fail(409, "这个手机号已经注册过了")
            useCode(phone, "register", r.code())
            session(newUser(name, role, phone, pwd), r.body)
        }
        on("POST", "/api/auth/login-sms", auth = false) { r ->
            val phone = r.s("phone"); checkPhone(phone)
            val u = byPhone(phone) ?: fail(404, "这个手机号还没有注册")
            useCode(phone, "login", r.code())
            session(u, r.body)
        }
        on("POST", "/api/auth/login-password", auth = false) { r ->
            val phone = r.s("phone"); checkPhone(phone)
            val u = byPhone(phone) ?: fail(404, "这个手机号还没有注册")
            if (u.password == null) fail(400, "这个账号还没设密码，请用验证码登录")
            if (u.password != r.body.optString("password")) fail(400, "密码不正确")
            session(u, r.body)
        }
        // reset-password {phone, sms_code, new_password}; reset-password-sms also sends confirm_password.
        for (p in listOf("/api/auth/reset-password", "/api/auth/reset-password-sms")) on("POST", p, auth = false) { r ->
            val phone = r.s("phone"); checkPhone(phone)
            val u = byPhone(phone) ?: fail(404, "这个手机号还没有注册")
            val pwd = r.body.optString("new_password"); checkPassword(pwd, r.again())
            useCode(phone, "reset", r.code())
            u.password = pwd
            null
        }
        on("POST", "/api/auth/elder-recognize", auth = false) { r ->
            val d = devices.filter { sameDevice(it, r.body) }.maxByOrNull { it.seen } ?: fail(404, "这台手机还没有认出老人")
            val u = users[d.uid]?.takeIf { it.role == "elder" } ?: fail(404, "这台手机还没有认出老人")
            d.seen = LocalDateTime.now()
            val t = newToken(); tokens[t] = u.id to d.id
            obj("token" to t, "user" to u.json())
        }
        on("GET", "/api/auth/setup-info", auth = false) { r ->
            val e = link(r.s("token"))
            obj("elder_name" to e.name, "elder_id" to e.id)
        }
        on("POST", "/api/auth/setup-confirm", auth = false) { r ->
            val e = link(r.s("token"))
            links.remove(r.s("token"))
            session(e, r.body)
        }
        on("POST", "/api/auth/demo", auth = false) { demo() }
        on("POST", "/api/auth/logout") { r -> tokens.remove(r.auth); null }
        on("GET", "/api/auth/me") { r -> obj("user" to r.user.json()) }
        on("POST", "/api/auth/bind-phone") { r ->
            val phone = r.s("phone"); checkPhone(phone)
            if (byPhone(phone) != null) fail(409, "这个手机号已经被其他账号使用")
            useCode(phone, "bind", r.code())
            r.user.phone = phone
            obj("user" to r.user.json())
        }
        on("DELETE", "/api/auth/account") { r ->
            val u = r.user
            when {
                u.phone.isNotEmpty() -> useCode(u.phone, "delete", r.code())
                r.body.has("confirm_name") -> if (r.s("confirm_name") != u.name) fail(400, "姓名不对，请输入账号上的姓名")
                else -> if (u.password == null || u.password != r.body.optString("password")) fail(400, "密码不正确")
            }
            users.remove(u.id); tokens.values.removeIf { it.first == u.id }; devices.removeIf { it.uid == u.id }
            binds.removeIf { it.family == u.id || it.elder == u.id }; links.values.removeIf { it.elder == u.id }
            meds.drop(u.id); health.drop(u.id)
            null
        }
        on("GET", "/api/auth/my-devices") { r ->
            val cur = tokens[r.auth]?.second
            obj("devices" to arr(devices.filter { it.uid == r.user.id }.sortedByDescending { it.seen }
                .map { it.json().put("current", it.id == cur) }))
        }
        on("DELETE", "/api/auth/my-devices/{id}") { r ->
            dropDevice(devices.find { it.id == r.pathArgs[0] && it.uid == r.user.id } ?: fail(404, "没有这台设备"))
            null
        }
    }

    private fun link(token: String): User {
        if (token.isEmpty()) fail(400, "链接不完整，请让家人重新发一次")
        val l = links[token]
        if (l == null || l.until < System.currentTimeMillis()) fail(404, "这个链接已经失效了")
        return users[l.elder] ?: fail(404, "这个链接对应的账号已不存在")
    }

    private fun familyRoutes() {
        fun Req.family(): User = user.also { if (it.role != "family") fail(403, "只有子女账号能做这件事") }
        fun Req.elder(id: String) = access(user, id).also { if (it.id == user.id) fail(400, "请选择一位老人") }
        on("POST", "/api/family/bind") { r ->
            val f = r.family()
            val code = r.need("bind_code", "绑定码")
            val e = users.values.find { it.role == "elder" && it.bindCode == code } ?: fail(404, "绑定码不对，请让老人在「我的」里再看一下")
            if (binds.none { it.family == f.id && it.elder == e.id }) binds += Bind(f.id, e.id, r.s("relation"))
            obj("elder" to e.json())
        }
        on("POST", "/api/family/elder-accounts") { r ->
            val f = r.family()
            val e = newUser(r.need("name", "老人的称呼"), "elder")
            binds += Bind(f.id, e.id, r.s("relation"))
            obj("elder" to e.json())
        }
        on("POST", "/api/family/setup-link") { r ->
            val e = r.elder(r.need("elder_id", "老人"))
            links.values.removeIf { it.elder == e.id }
            val t = newToken()
            val until = System.currentTimeMillis() + 7 * 86_400_000L
            links[t] = Link(e.id, until)
            obj("url" to SETUP_URL + t, "token" to t, "expires_at" to stamp(LocalDateTime.now().plusDays(7)))
        }
        on("POST", "/api/family/revoke-setup-link") { r ->
            val e = r.elder(r.need("elder_id", "老人"))
            obj("ok" to true, "revoked" to links.values.count { it.elder == e.id }.also { links.values.removeIf { it.elder == e.id } })
        }
        on("GET", "/api/family/elders") { r ->
            obj("elders" to arr(binds.filter { it.family == r.user.id }.mapNotNull { b ->
                val e = users[b.elder] ?: return@mapNotNull null
                val (total, done) = meds.progress(e.id, today())
                e.json().put("relation", b.relation).put("total", total).put("done", done)
            }))
        }
        on("GET", "/api/family/elders/{id}/devices") { r ->
            val e = r.elder(r.pathArgs[0])
            obj("devices" to arr(devices.filter { it.uid == e.id }.sortedByDescending { it.seen }.map { it.json() }))
        }
        on("DELETE", "/api/family/elders/{id}/devices/{did}") { r ->
            val e = r.elder(r.pathArgs[0])
            dropDevice(devices.find { it.id == r.pathArgs[1] && it.uid == e.id } ?: fail(404, "没有这台设备"))
            null
        }
    }

    /** Demo: a fresh elder and family member, bound, with a few cards and two weeks of check-ins. */
    private fun demo(): JSONObject {
        val n = Random.nextInt(100, 1000)
        val e = newUser("演示老人$n", "elder")
        val f = newUser("演示子女$n", "family", password = null)
        binds += Bind(f.id, e.id, "子女")
        val start = today().minusDays(13)
        for (text in listOf("苯磺酸氨氯地平片，5mg，一次1片，一天1次，早上饭后吃，治高血压，有效期至2027年6月",
            "二甲双胍缓释片，0.5g，一次1片，每日2次，早晚随餐，治糖尿病，剩余60片",
            "阿托伐他汀钙片，20mg，一次1片，一天1次，睡前吃，治高血脂")) {
            val c = meds.addCard(e.id, services.parseMed(text), start)
            for (i in 0..13) for (slot in c.optJSONArray("schedule_slots")!!.strings()) {
                val day = start.plusDays(i.toLong())
                if ((i < 13 && Random.nextInt(10) < 8) || (i == 13 && slot == "早")) meds.checkin(e.id, c, slot, day)
            }
        }
        return obj("elder" to session(e, JSONObject(), false), "family" to session(f, JSONObject(), false))
    }
}
