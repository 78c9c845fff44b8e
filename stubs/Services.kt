// Stand-in for the app's backend (test-side only): plain stand-ins of the outside services, each
// computed from its input: the question box (answers from the stored cards), text and photo
// recognition of medicines, text-to-speech (Debian's espeak-ng) and crash reports.
package stubs

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers five POST handlers and one GET handler on the Backend, and nothing is registered until
 * routes is called. The handlers answer using regex work on the posted text, pixel checks on
 * decoded photos, a local espeak-ng process and an in-memory list. Typed text goes through drugs
 * and suffixLen into parseMed, which builds the card JSON. The text-recognition route returns that
 * JSON only when a drug name was found. The ask route reuses suffixLen to match stored cards named
 * in the question, then picks the first askTopics regex that fits. The photo route returns only
 * the image count, the sizes and an empty slot list, so no medicine fields come from a photo here.
 * Speech is kept in the audio map under the first 16 hex characters of the text's SHA-1. The audio
 * GET route can only serve ids that speak stored earlier in the same instance.
 */
class Services(private val be: Backend) {
    private val audio = HashMap<String, ByteArray>()
    private val cn = "[\\u4e00-\\u9fa5A-Za-z]"
    private val drugRx = Regex("$cn{1,14}?(?:缓释片|控释片|肠溶片|分散片|咀嚼片|泡腾片|片|胶囊|颗粒|注射液|口服液|滴丸|丸|糖浆|软膏|乳膏|滴眼液|喷雾剂|气雾剂)")
    private val fillerRx = Regex("^.*(?:吃|服用|口服|开了|继续|加上|改为|每天|早上|晚上|中午|睡前|饭后|饭前|和|与|及|还有|另外|、)")
    private val numerals = mapOf('一' to "1", '二' to "2", '两' to "2", '三' to "3", '四' to "4", '五' to "5", '六' to "6", '七' to "7", '八' to "8", '九' to "9", '十' to "10")
    private fun num(s: String) = if (s.length == 1) numerals[s[0]] ?: s else s

    /** Drug names in the text (after dropping leading verbs and time words), each with its position. */
    private fun drugs(text: String) = drugRx.findAll(text).mapNotNull { m ->
        val name = m.value.replace(fillerRx, "")
        val base = name.dropLast(suffixLen(name).takeIf { it > 0 } ?: name.length)
        if (base.length < 2 || '次' in base || base.last() in "一二两三四五六七八九十半各每") null else name to m.range.first
    }.toList()
    private fun suffixLen(name: String) = listOf("缓释片", "控释片", "肠溶片", "分散片", "咀嚼片", "泡腾片", "注射液", "口服液", "滴眼液",
        "喷雾剂", "气雾剂", "胶囊", "颗粒", "滴丸", "糖浆", "软膏", "乳膏", "片", "丸").firstOrNull { name.endsWith(it) }?.length ?: 0

    /** The text split at each drug name: one span per medicine, from its name to the next one. */
    fun drugSpans(text: String): List<String> {
        val ds = drugs(text).distinctBy { it.first }
        return ds.mapIndexed { i, (name, at) -> name + text.substring(at, ds.getOrNull(i + 1)?.second ?: text.length).substringAfter(name) }
    }

    /** Card fields parsed from typed text: name, spec, dose, times a day, timing, slots, expiry and the rest. */
    fun parseMed(text: String): JSONObject {
        val t = text.trim()
        val clauses = t.split(Regex("[，,。；;\\n]")).map { it.trim() }.filter { it.isNotEmpty() }
        val doseM = Regex("(?:一次|每次|1次)\\s*([0-9.]+|[一二两三四五六七八九十半]+)\\s*(片|粒|袋|包|支|丸|滴|毫升|ml|mg|克|g|揿|喷|贴)", RegexOption.IGNORE_CASE).find(t)
        val rest = doseM?.let { t.removeRange(it.range) } ?: t
        val spec = Regex("\\d+(?:\\.\\d+)?\\s*(?:mg|g|ml|μg|ug|iu|毫克|克|毫升|微克|单位)(?![a-z])(?:\\s*[x×*]\\s*\\d+\\s*(?:片|粒|袋|支))?", RegexOption.IGNORE_CASE)
            .find(rest)?.value?.replace(" ", "").orEmpty()
        val slots = listOfNotNull("早".takeIf { '早' in t }, "中".takeIf { Regex("中午|午饭|午餐|中饭").containsMatchIn(t) },
            "晚".takeIf { '晚' in t.replace(Regex("(每晚|晚上)?睡前"), "") }, "睡前".takeIf { Regex("睡前|临睡|睡觉前").containsMatchIn(t) })
        val times = Regex("(?:一天|每天|每日|一日|日)\\s*([0-9]+|[一二两三四五六七八九十])\\s*次").find(t)?.groupValues?.get(1)?.let { num(it) }
            ?: slots.size.takeIf { it > 0 }?.toString()
        val timing = when { Regex("饭前|餐前|空腹").containsMatchIn(t) -> "饭前"; Regex("饭后|餐后").containsMatchIn(t) -> "饭后"
            Regex("随餐|饭中|餐中|吃饭时").containsMatchIn(t) -> "随餐"; else -> "" }
        val expiry = Regex("(?:有效期|效期|保质期|过期)[^0-9]{0,4}(\\d{4})\\s*[年\\-/.]\\s*(\\d{1,2})(?:\\s*[月\\-/.]\\s*(\\d{1,2}))?").find(t)?.destructured
            ?.let { (y, m, d) -> "%s-%02d".format(y, m.toInt()) + if (d.isEmpty()) "" else "-%02d".format(d.toInt()) }.orEmpty()
        // Without a known dosage-form suffix, a bare first clause counts as the name only next to dosing details.
        val name = drugs(t).firstOrNull()?.first ?: clauses.firstOrNull {
            Regex("^$cn{2,20}$").matches(it) && !Regex("次|吃|每|有效|饭|早|晚|睡").containsMatchIn(it) }
            ?.takeIf { doseM != null || spec.isNotEmpty() || times != null || timing.isNotEmpty() }.orEmpty()
        return obj("drug_name" to name,
            "trade_name" to (Regex("商品名(?:称)?[：:是为]?\\s*([^\\s，,。；;）)]+)").find(t) ?: Regex("「([^」]+)」").find(t))?.groupValues?.get(1).orEmpty(),
            "spec" to spec, "dosage_per_time" to doseM?.let { num(it.groupValues[1]) + it.groupValues[2] }.orEmpty(),
            "times_per_day" to times?.let { "每日${it}次" }.orEmpty(), "timing" to timing, "schedule_slots" to arr(slots), "expiry_date" to expiry,
            "warning" to clauses.filter { Regex("禁|忌|慎|不要|不宜|不能|孕妇|过敏|注意").containsMatchIn(it) }.joinToString("；"),
            "condition" to Regex("(?:治疗|治|用于)([\\u4e00-\\u9fa5]{2,6})").find(t)?.groupValues?.get(1)?.removeSuffix("等").orEmpty(),
            "remaining_doses" to Regex("(?:剩余|还剩|剩下|共)\\s*(\\d+)").find(t)?.groupValues?.get(1).orEmpty())
    }

    /** Decodes the posted images: (their sizes, null) when readable, else (empty, the reason). */
    fun look(images: JSONArray): Pair<List<String>, String?> {
        val imgs = images.objs().mapNotNull { o ->
            runCatching { ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(o.optString("data").substringAfter("base64,")))) }.getOrNull()
        }
        if (imgs.isEmpty()) return emptyList<String>() to "照片打不开，请重新拍一张"
        if (imgs.all { it.width < 32 || it.height < 32 }) return emptyList<String>() to "照片太小了，看不清字，请拍近一点"
        val light = imgs.maxOf { im ->
            val pts = (0 until 100).map { im.getRGB(it % 10 * im.width / 10, it / 10 * im.height / 10) }
            pts.sumOf { ((it shr 16 and 255) * 3 + (it shr 8 and 255) * 6 + (it and 255)) / 10 } / pts.size
        }
        if (light < 20) return emptyList<String>() to "照片太暗了，换亮一点的地方再拍"
        return imgs.map { "${it.width}×${it.height}" } to null
    }

    private val askTopics = listOf(
        Regex("饭前|饭后|空腹|什么时候吃|怎么吃") to listOf("timing" to "饭前饭后", "schedule_slots" to "服药时段"),
        Regex("几次|多少次") to listOf("times_per_day" to "一天吃几次"),
        Regex("还剩|剩|还有几") to listOf("remaining_doses" to "还能吃几次"),
        Regex("几片|几粒|多少|剂量|用量|一次") to listOf("dosage_per_time" to "一次吃多少"),
        Regex("禁忌|注意|不能|副作用|忌|过敏") to listOf("warning" to "禁忌和注意事项"),
        Regex("有效期|过期|保质") to listOf("expiry_date" to "有效期"),
        Regex("规格|毫克|mg|含量") to listOf("spec" to "规格"),
        Regex("治什么|什么病|作用|干什么") to listOf("condition" to "治什么病", "indication" to "适应症"),
        Regex("几点|时间|时段|早上|晚上|中午|睡前") to listOf("schedule_slots" to "服药时段"))

    /** Answers from the elder's stored cards: the field the question asks about, or says it can't tell. */
    private fun ask(u: User, q: String): String {
        val cards = be.meds.cardsOf(u.id)
        if (cards.isEmpty()) return "${u.name}的药箱里还没有药，先把药录进来再问我吧。"
        val named = cards.filter { c -> listOf("drug_name", "trade_name").any { k ->
            c.optString(k).let { it.isNotEmpty() && (it in q || it.dropLast(suffixLen(it)).let { b -> b.length >= 2 && b in q }) } } }
        val topic = askTopics.firstOrNull { it.first.containsMatchIn(q) }?.second
            ?: return "这个问题说明书里找不到答案，请问医生或药师。可以问我：饭前还是饭后吃、一天几次、一次多少、有什么禁忌、有效期。"
        return named.ifEmpty { cards }.joinToString("\n") { c ->
            val parts = topic.mapNotNull { (k, label) ->
                val v = if (k == "schedule_slots") be.meds.slotsOf(c).joinToString("、") else c.opt(k)?.toString().orEmpty()
                v.takeIf { it.isNotBlank() }?.let { "$label：$it" + if (k == "remaining_doses") "次" else "" } }
            "「${c.optString("drug_name")}」" + if (parts.isEmpty()) "的说明书里没有写${topic.first().second}，请问医生或药师。" else parts.joinToString("；") + "。"
        }
    }

    private fun speak(text: String): String {
        val id = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
        if (id !in audio) {
            val f = File.createTempFile("tts", ".wav")
            try {
                val p = ProcessBuilder("espeak-ng", "-v", "zh", "-w", f.path, text).redirectErrorStream(true).start()
                p.inputStream.readBytes()
                if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0 || f.length() == 0L) fail(503, "语音服务暂时不可用")
                audio[id] = f.readBytes()
            } catch (e: java.io.IOException) { fail(503, "语音服务暂时不可用") } finally { f.delete() }
        }
        return id
    }

    fun routes() {
        be.on("POST", "/api/ask") { r ->
            val q = r.need("question", "问题")
            if (q.length > 200) fail(400, "问题太长了，请简短一些")
            obj("answer" to ask(r.target(), q))
        }
        be.on("POST", "/api/recognize-text") { r ->
            val rec = parseMed(r.need("text", "药品信息"))
            if (rec.optString("drug_name").isEmpty()) obj("readable" to false, "reject_reason" to "没找到药名，请把药名写清楚再试")
            else obj("readable" to true, "recognition" to rec)
        }
        be.on("POST", "/api/recognize") { r ->
            val images = r.body.optJSONArray("images") ?: fail(400, "请先拍照")
            if (images.length() == 0) fail(400, "请先拍照")
            val (sizes, reason) = look(images)
            if (reason != null) obj("readable" to false, "reject_reason" to reason)
            else obj("readable" to true, "recognition" to obj("photos" to sizes.size, "photo_sizes" to arr(sizes), "schedule_slots" to arr(emptyList())))
        }
        be.on("POST", "/api/tts", auth = false) { r -> obj("url" to "/api/tts/audio/${speak(r.need("text", "要读的内容").take(500))}.wav") }
        be.on("GET", "/api/tts/audio/{file}", auth = false) { r -> Raw("audio/wav", audio[r.pathArgs[0].removeSuffix(".wav")] ?: fail(404, "没有这段语音")) }
        be.on("POST", "/api/crash-report", auth = false) { r ->
            val rep = obj("id" to be.nextId(), "version" to r.s("version"), "trace" to r.need("trace", "崩溃信息"), "at" to stamp())
            synchronized(be.crashReports) { be.crashReports += rep }
            obj("ok" to true, "id" to rep.optString("id"))
        }
    }
}
