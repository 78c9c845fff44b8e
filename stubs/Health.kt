// Stand-in for the app's backend (test-side only): health logs (blood pressure, sugar, weight)
// and health records (doctor's advice and case notes), with organising from text or photos.
package stubs

import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONObject

class Health(private val be: Backend) {
    private val types = listOf("bp", "sugar", "weight")
    val logs = ArrayList<JSONObject>()
    val records = ArrayList<JSONObject>()

    fun drop(uid: String) { logs.removeIf { it.optString("elder_id") == uid }; records.removeIf { it.optString("elder_id") == uid } }

    private fun Req.num(k: String) = s(k).toDoubleOrNull()?.takeIf { it > 0 } ?: fail(400, "请填写正确的数值")

    private fun deleteIn(list: ArrayList<JSONObject>, r: Req, what: String) {
        val u = r.target()
        if (!list.removeIf { it.optString("id") == r.pathArgs[0] && it.optString("elder_id") == u.id }) fail(404, "找不到这条$what")
    }

    fun routes() {
        be.on("GET", "/api/health-logs") { r ->
            val u = r.target(); val type = r.s("type")
            if (type.isNotEmpty() && type !in types) fail(400, "不认识的记录类型")
            val from = stamp(LocalDate.now().minusDays((r.s("days").toLongOrNull() ?: 90) - 1).atStartOfDay())
            obj("logs" to arr(logs.reversed().filter { it.optString("elder_id") == u.id && (type.isEmpty() || it.optString("type") == type) &&
                it.optString("logged_at") >= from }.sortedByDescending { it.optString("logged_at") }))
        }
        be.on("POST", "/api/health-logs") { r ->
            val u = r.target(); val type = r.s("type")
            if (type !in types) fail(400, "不认识的记录类型")
            val log = obj("id" to be.nextId(), "elder_id" to u.id, "type" to type, "value1" to r.num("value1"),
                "value2" to if (type == "bp") r.num("value2") else null, "note" to r.s("note"), "logged_at" to stamp(), "by" to r.user.id)
            if (type == "bp" && log.optDouble("value1") <= log.optDouble("value2")) fail(400, "高压应该比低压大，请核对一下")
            logs += log
            obj("log" to log)
        }
        be.on("DELETE", "/api/health-logs/{id}") { r -> deleteIn(logs, r, "记录"); null }
        be.on("GET", "/api/health-records") { r ->
            val u = r.target()
            obj("records" to arr(records.filter { it.optString("elder_id") == u.id }
                .sortedWith(compareByDescending<JSONObject> { it.optString("visit_date") }.thenByDescending { it.optString("created_at") })))
        }
        be.on("POST", "/api/health-records") { r ->
            val u = r.target()
            val date = r.s("visit_date")
            if (date.isNotEmpty() && runCatching { LocalDate.parse(date) }.isFailure) fail(400, "日期格式不对，如 2026-08-20")
            val rec = obj("id" to be.nextId(), "elder_id" to u.id, "kind" to if (r.s("kind") == "record") "record" else "advice",
                "title" to r.need("title", "标题"), "content" to r.need("content", "内容"), "visit_date" to date,
                "hospital" to r.s("hospital"), "meds" to r.body.optJSONArray("meds"), "created_at" to stamp(), "by" to r.user.id)
            records += rec
            obj("record" to rec)
        }
        be.on("DELETE", "/api/health-records/{id}") { r -> deleteIn(records, r, "病历"); null }
        be.on("POST", "/api/health-records/organize") { r ->
            r.target()
            val images = r.body.optJSONArray("images")
            if (images != null && images.length() > 0) {
                val (sizes, reason) = be.services.look(images)
                if (reason != null) return@on obj("readable" to false, "reject_reason" to reason)
                obj("readable" to true, "record" to obj("kind" to "record", "title" to "病历照片（${sizes.size}张）",
                    "visit_date" to LocalDate.now().toString(), "hospital" to "", "meds" to arr(emptyList()),
                    "content" to "已收到${sizes.size}张照片（${sizes.joinToString("、")}），照片上的文字请对照填写。"))
            } else {
                val text = r.need("text", "要整理的内容")
                if (text.length < 4) return@on obj("readable" to false, "reject_reason" to "内容太少了，多写几句再整理")
                obj("readable" to true, "record" to organize(text))
            }
        }
    }

    /** Date, hospital (and doctor), kind, title and medicines parsed from what was typed or said. */
    fun organize(text: String): JSONObject {
        val date = Regex("(\\d{4})\\s*[年\\-/.]\\s*(\\d{1,2})\\s*[月\\-/.]\\s*(\\d{1,2})").find(text)?.destructured
            ?.let { (y, m, d) -> runCatching { LocalDate.of(y.toInt(), m.toInt(), d.toInt()).toString() }.getOrNull() }
            ?: when { "昨天" in text -> LocalDate.now().minusDays(1).toString(); "今天" in text -> LocalDate.now().toString(); else -> "" }
        val hospital = Regex("[\\u4e00-\\u9fa5A-Za-z0-9]{2,15}?(?:医院|诊所|卫生院|卫生服务中心)").find(text)?.value
            ?.replace(Regex("^.*[去在到于从了]"), "").orEmpty()
        val doctor = Regex("([\\u4e00-\\u9fa5])(?:医生|大夫|主任)").findAll(text).firstOrNull { it.groupValues[1] !in "的位个找看问跟让是听" }?.value.orEmpty()
        val kind = if (Regex("诊断|病历|主诉|检查结果|化验|报告|病史|住院").containsMatchIn(text)) "record" else "advice"
        val dept = Regex("[\\u4e00-\\u9fa5]{1,4}科").find(if (hospital.isEmpty()) text else text.replace(hospital, "，"))?.value?.replace(Regex("^.*[去在到于从了看]"), "").orEmpty()
        val title = dept.ifEmpty { hospital } + (if (Regex("复诊|复查").containsMatchIn(text)) "复诊" else "") + (if (kind == "record") "病历" else "医嘱")
        val meds = be.services.drugSpans(text).map { be.services.parseMed(it) }
        return obj("kind" to kind, "title" to title, "visit_date" to date, "hospital" to listOf(hospital, doctor).filter { it.isNotEmpty() }.joinToString(" "),
            "content" to text.trim(), "meds" to arr(meds.map { m -> obj("drug_name" to m.optString("drug_name"),
                "dosage_per_time" to m.optString("dosage_per_time"), "times_per_day" to m.optString("times_per_day"), "timing" to m.optString("timing")) }),
            "created_at" to stamp(LocalDateTime.now()))
    }
}
