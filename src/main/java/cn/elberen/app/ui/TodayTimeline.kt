/*
 * Renders today's medicine schedule from a JSON payload, with one YaxCard per schedule entry. A
 * missing or empty schedule gives a single empty-state card instead. TodayTimelineColumnContent
 * builds each card's body from the slot's items, the shared scope, view, context and onChanged.
 * The two helpers derive display text from an item's fields.
 */
package cn.elberen.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import org.json.JSONArray
import org.json.JSONObject

/** 今天的吃药时间线：/api/today 的 schedule 每个时段一张卡；没有安排时显示空状态。 */
@Composable
fun TodayTimeline(today: JSONObject, big: Boolean, elderId: String, onChanged: () -> Unit) {
    val sched = today.optJSONArray("schedule") ?: JSONArray()
    if (sched.length() == 0) {
        YaxCard(content = emptyTodayContent)
        return
    }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val ctx = LocalContext.current
    for (i in 0 until sched.length()) {
        // Entries that are not objects are skipped.
        val s = sched.optJSONObject(i) ?: continue
        YaxCard {
            with(TodayTimelineColumnContent(s.optJSONArray("items") ?: JSONArray(), scope, s.optString("slot"), elderId, view, onChanged, ctx, big)) {
                Content()
            }
        }
    }
}

/** 卡片主标题：药名（去掉括号里的商品名）· 每次用量。 */
fun extractMainTitle(item: JSONObject): String {
    val name = item.optString("drug_name")
    // Cuts at the first full-width or ASCII parenthesis. "Drug A (brand)" becomes "Drug A", and a
    // name that starts with a parenthesis keeps the full text.
    val main = name.substringBefore('（').substringBefore('(').trim().ifBlank { name }
    val dose = item.optString("dosage_per_time").trim()
    return if (dose.isEmpty()) main else "$main · $dose"
}

/** 按需（PRN）药的小徽标文字：服用时机写着「需要时 / 必要时 / 按需」才有；按时吃的药返回 null。 */
fun prnBadgeText(item: JSONObject): String? {
    val timing = item.optString("timing")
    if (listOf("需要", "必要", "按需").none { it in timing }) return null
    // Keeps only digits, so "每日3次" gives "按需·每天最多3次". With no digits the badge reads just 按需.
    val n = item.optString("times_per_day").filter { it.isDigit() }
    return if (n.isEmpty()) "按需" else "按需·每天最多${n}次"
}
