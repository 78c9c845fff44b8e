/*
 * Shows an elder's medication check-in history and a chat screen for asking about the medicines in
 * that elder's box. The history screen loads one report from /api/checkins/report into state. The
 * list view renders that report, and the calendar view uses it only for per-day details. The
 * calendar separately fetches expected and done counts per month and caches them by a "yyyy-MM"
 * key. The ask screen keeps the conversation in a state list, guards sending with a busy flag, and
 * hands the question, list and flag to askRequest inside a coroutine; voice input fills the text
 * box and a Tts instance is shut down when the screen leaves.
 */
package cn.elberen.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.ChipBtn
import cn.elberen.app.ui.EnterAnim
import cn.elberen.app.ui.ErrorBox
import cn.elberen.app.ui.HomeHeader
import cn.elberen.app.ui.LoadingBox
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.StatCell
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxCard
import cn.elberen.app.ui.YaxIcon
import cn.elberen.app.ui.YaxIcons
import cn.elberen.app.ui.YaxInput
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.brandBrush

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

/** 历史打卡 */
@Composable
fun HistoryScreen(elderId: String, elderName: String, onBack: () -> Unit = {}) {
    // Range in days for the list view; the calendar view always requests 90 regardless of this
    // value.
    var days by remember { mutableStateOf(30) }
    // Selected drug card_id; empty means all drugs, and it is ignored while the calendar is shown.
    var cardFilter by remember { mutableStateOf("") }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Only a counter: ErrorBox increments it, and since it is an effect key the report is fetched
    // again.
    var retry by remember { mutableStateOf(0) }
    // 日历 / 列表 视图切换
    var viewMode by remember { mutableStateOf("list") }  // "list" | "cal"
    // Any change of range, drug filter, view or retry counter restarts this load; bumping retry
    // refetches with the same range and filter. Clearing data and err first makes the
    // list show the loading box instead of the old report. The calendar's day details come from
    // this report too, so it asks for all drugs over the 90 days that keep details.
    LaunchedEffect(days, cardFilter, retry, viewMode) {
        data = null; err = null
        val path = buildString {
            // With the list showing the 7-day chip this asks for days=7; in calendar mode it is
            // days=90 whatever the chip says.
            append("/api/checkins/report?elder_id=$elderId&days=${if (viewMode == "cal") 90 else days}")
            // The filter stays in state while the calendar is shown, so switching back to the list
            // refetches with the same drug still selected.
            if (cardFilter.isNotBlank() && viewMode != "cal") append("&card_id=$cardFilter")
        }
        // A failed call leaves data null and sets err, which the list shows as an error box with
        // retry.
        val r = apiGet(path); if (r.ok) data = r.data else err = r.err
    }
    Column(Modifier.fillMaxSize().background(YaxColor.bg).statusBarsPadding()) {
        HomeHeader("${elderName}的服药记录", "日历一眼看全勤，列表按天看明细，就医拿给医生看", onBack)
        // 日历 / 列表 切换
        Row(Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) {
            Box(Modifier.weight(1f).padding(4.dp)) { ChipBtn("日历", { viewMode = "cal" }, Modifier.fillMaxWidth(), viewMode == "cal") }
            Box(Modifier.weight(1f).padding(4.dp)) { ChipBtn("列表", { viewMode = "list" }, Modifier.fillMaxWidth(), viewMode == "list") }
        }
        if (viewMode == "cal") {
            CalendarView(elderId, data)
        } else {
        // An error takes precedence over data; the calendar branch above never shows it and just
        // receives a null report.
        err?.let { ErrorBox(it) { retry++ } } ?: run {
          // While data is null the loading box is drawn and return@Column leaves the outer
          // Column's content lambda, so nothing below is composed.
          val d = data ?: run { LoadingBox(); return@Column }
          Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
            YaxCard { Row(Modifier.fillMaxWidth()) {
                // Missing fields fall back to 0, so an empty report shows 0天 / 0次 rather than
                // failing.
                StatCell("${d.optInt("streak", 0)}天", "连续全勤", YaxColor.ink, Modifier.weight(1f))
                StatCell("${d.optInt("total", 0)}次", "打卡总次数", YaxColor.ink, Modifier.weight(1f))
                StatCell("${d.optInt("active_days", 0)}天", "有记录天数", YaxColor.ink, Modifier.weight(1f))
            } }
            // 天数切换
            Row(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
                // Picking a range also clears the drug filter, so a card_id chosen under the old
                // range is not carried into the new request.
                listOf(7 to "近7天", 30 to "近30天", 90 to "近90天").forEach { (dd, l) ->
                    Box(Modifier.weight(1f).padding(4.dp)) { ChipBtn(l, { days = dd; cardFilter = "" }, Modifier.fillMaxWidth(), days == dd) }
                }
            }
            // 药品筛选（by_drug 的 card_id）
            val byDrug = d.optJSONArray("by_drug") ?: JSONArray()
            // The filter row appears only with two or more drugs; with zero or one drug, filtering
            // would change nothing.
            if (byDrug.length() > 1) {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp).padding(top = 8.dp)) {
                    Box(Modifier.padding(3.dp)) { ChipBtn("全部药品", { cardFilter = "" }, null, cardFilter.isBlank()) }
                    for (i in 0 until byDrug.length()) {
                        val dr = byDrug.optJSONObject(i) ?: continue
                        Box(Modifier.padding(3.dp)) {
                            // Read once per entry so each chip's click lambda captures its own
                            // card_id.
                            val fid = dr.optString("card_id")
                            ChipBtn("${dr.optString("drug_name")}（${dr.optInt("times")}次）", { cardFilter = fid }, null, cardFilter == fid)
                        }
                    }
                }
            }
            // 按天列表
            val daysArr = d.optJSONArray("days") ?: JSONArray()
            // An empty days array gets a placeholder card; the loop below then draws nothing.
            if (daysArr.length() == 0) YaxCard { EmptyText("这段时间还没有打卡记录，先去做第一次打卡吧") }
            for (i in 0 until daysArr.length()) {
                val day = daysArr.optJSONObject(i) ?: continue
                // The row index is passed to EnterAnim along with the card.
                EnterAnim(i) { YaxCard(bottomMargin = 14.dp) { DayCard(day) } }
            }
          }
        }
        }
    }
}

/** 空状态文字 */
@Composable
private fun EmptyText(text: String) {
    T(text, 14.sp, YaxColor.ink3, center = true, modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp))
}

/** 列表里的一天：日期 + 当天每次打卡（时间、药名、时段 · 剂量） */
@Composable
private fun DayCard(day: JSONObject) {
    // A day without an items array is shown with a count of 0 and no rows.
    val items = day.optJSONArray("items") ?: JSONArray()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        T(day.optString("date"), 16.sp, YaxColor.ink, modifier = Modifier.weight(1f), weight = FontWeight.Bold)
        T("打卡 ${items.length()} 次", 13.sp, YaxColor.ink2)
    }
    // Entries that are not JSON objects are skipped; tick is off because the list view needs no
    // check mark.
    for (i in 0 until items.length()) CheckinRow(items.optJSONObject(i) ?: continue, tick = false)
}

/** 一次打卡：时间、药名、时段 · 剂量（月历明细里带 ✓） */
@Composable
private fun CheckinRow(it: JSONObject, tick: Boolean) {
    Row(Modifier.fillMaxWidth().padding(top = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        // Fixed width keeps drug names aligned across rows whatever the time string length.
        T(it.optString("time"), 13.sp, YaxColor.ink3, modifier = Modifier.width(46.dp), weight = FontWeight.SemiBold)
        Column(Modifier.weight(1f)) {
            T(it.optString("drug_name"), 15.sp, YaxColor.ink, weight = FontWeight.SemiBold)
            // Blank parts are dropped before joining; slot "morning" and dose "1 tablet" give
            // "morning · 1 tablet", and with only slot set the separator is omitted.
            val sub = listOf(it.optString("slot"), it.optString("dose")).filter { s -> s.isNotBlank() }.joinToString(" · ")
            // With both parts blank the subtitle line is not drawn at all.
            if (sub.isNotBlank()) T(sub, 12.sp, YaxColor.ink2)
        }
        // Only the calendar's day details pass tick = true.
        if (tick) T("✓", 16.sp, color = YaxColor.green, bold = true)
    }
}

/** 月历视图：显示打卡完成/未完成的日期，可点日期看当天明细 */
@Composable
private fun CalendarView(elderId: String, data: JSONObject?) {
    // Current time; used for the "today" key and passed to the month grid as well.
    val c = Calendar.getInstance()
    // Calendar.MONTH is zero-based, hence +1; zero padding makes the key match the "yyyy-MM-dd"
    // date strings in both responses.
    val today = "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    // 当前浏览的月份（1号00:00）
    val monthState = remember {
        // The state holds a Calendar object. CalendarViewContent must set a new instance, because
        // changing the same object in place would not register as a state change.
        mutableStateOf(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) })
    }
    val month by monthState
    // The selected day starts as today and is a date string in the same format as the server's
    // dates.
    val selState = remember { mutableStateOf(today) }
    val selDate by selState
    // 月度打卡计划+完成 cache: monthKey -> {date -> (expected, done)}
    var calCache by remember { mutableStateOf<Map<String, Map<String, Pair<Int, Int>>>>(emptyMap()) }
    val monthKey = "%04d-%02d".format(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1)
    // Runs whenever the browsed month changes; a month already in the cache is not fetched again.
    LaunchedEffect(monthKey, elderId) {
        if (calCache.containsKey(monthKey)) return@LaunchedEffect
        val r = apiGet("/api/checkins/calendar?elder_id=$elderId&month=$monthKey")
        // A failed fetch stores nothing, so coming back to that month tries again, and monthMap
        // stays null meanwhile.
        if (r.ok) {
            val arr = r.data.optJSONArray("days") ?: JSONArray()
            val m = HashMap<String, Pair<Int, Int>>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                m[o.optString("date")] = Pair(o.optInt("expected"), o.optInt("done"))
            }
            // A new map is built instead of mutating the old one, so the state change triggers
            // recomposition.
            calCache = calCache + (monthKey to m)
        }
    }
    // Null while the month is loading or after a failed fetch.
    val monthMap = calCache[monthKey]
    // 当天明细：data.days[].date -> items array
    val itemsByDate = remember(data) {
        val m = HashMap<String, JSONArray>()
        val arr = data?.optJSONArray("days") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A date without items maps to an empty array, which is handled the same as a missing
            // date below.
            m[o.optString("date")] = o.optJSONArray("items") ?: JSONArray()
        }
        m
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
        // CalendarViewContent receives the month and selection state holders themselves, so it can
        // move the month and change the selected day.
        YaxCard { CalendarViewContent(c, monthState, monthMap, today, selState) }
        // 当天明细
        val items = itemsByDate[selDate]
        val dayProg = monthMap?.get(selDate)
        YaxCard {
            val label = try {
                // Locale.US parses the fixed numeric format; parse returning null throws at !!,
                // which the catch also handles.
                val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(selDate)!!
                // Locale.CHINA produces the Chinese weekday name for the header.
                SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(d)
            } catch (_: Exception) { selDate }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                T(label, 16.sp, YaxColor.ink, modifier = Modifier.weight(1f), weight = FontWeight.Bold)
                // 完成度：已服 done/expected
                if (dayProg != null && dayProg.first > 0) {
                    // 3 of 3 is green, 2 of 3 is gold; done above expected also counts as
                    // complete.
                    val allDone = dayProg.second >= dayProg.first
                    T("已吃 ${dayProg.second}/${dayProg.first} 次", 13.sp,
                        if (allDone) YaxColor.green else YaxColor.gold, weight = FontWeight.SemiBold)
                }
            }
            // A report that is still null also leaves items null here, so one of the two messages
            // shows until it loads.
            if (items == null || items.length() == 0) {
                T(
                    // 没打卡有两种原因：超过90天只剩统计 / 真的没打卡
                    if (dayProg != null && dayProg.second > 0) "这一天的明细只保留近 90 天" else "这一天没有打卡",
                    14.sp, YaxColor.ink2, modifier = Modifier.padding(top = 8.dp))
            } else {
                for (i in 0 until items.length()) {
                    val it = items.optJSONObject(i) ?: continue
                    CheckinRow(it, tick = true)
                }
            }
        }
    }
}

/** 问药师 */
@Composable
fun AskScreen(elderId: String, elderName: String, onBack: () -> Unit = {}) {
    // Context for the Tts instance and for toasts.
    val ctx = LocalContext.current
    // Tts errors are shown as long toasts; the instance is remembered so it survives
    // recomposition.
    val tts = remember { Tts(ctx).also { it.onError = { m -> Toast.makeText(ctx, m, Toast.LENGTH_LONG).show() } } }
    val scope = rememberCoroutineScope()
    // elder 角色字号加大
    val elder = Session.user?.role == "elder"
    // The greeting has a null question, so it is drawn as a reply card, not a question bubble.
    val chat = remember { mutableStateListOf(ChatMsg(null,
        "您好！我是禾康小药师。我只根据${elderName}药箱里药品的说明书回答问题，比如用法用量、注意事项。其它健康问题请去医院问医生哦。")) }
    var input by remember { mutableStateOf("") }
    // Recognised speech replaces the current input text; nothing is sent until the user taps send.
    val voice = rememberVoiceInput(tts, { input = it })
    val listening = voice.listening
    // Kept as a state object, not only a delegate, so askRequest can clear it from the coroutine.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val chatScroll = rememberScrollState()
    // 自动滚到底：新消息来就向下滚（首次进入也滚到底）
    LaunchedEffect(chat.size) { chatScroll.animateScrollTo(chatScroll.maxValue) }
    // Releases the speech engine when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { tts.shutdown() } }
    // Blank input, or input sent while a request is running, is ignored. busy is cleared only
    // through the state passed to askRequest.
    val send = {
        val q = input.trim()
        if (q.isNotBlank() && !busy) {
            // A question of 201 characters after trimming shows this toast and keeps the text in
            // the box for editing.
            if (q.length > 200) Toast.makeText(ctx, "问题太长了，请简短一些", Toast.LENGTH_SHORT).show()
            else {
                // busy is set before the coroutine starts, so a second tap in the meantime is
                // ignored by the check above.
                input = ""; chat.add(ChatMsg(q, "")); busy = true
                // The scope comes from rememberCoroutineScope, so the request is cancelled if the
                // screen leaves composition.
                scope.launch { askRequest(q, elderId, chat, elder, tts, busyState) }
            }
        }
    }
    Column(Modifier.fillMaxSize().background(YaxColor.bg).statusBarsPadding()) {
        HomeHeader("问药师", "只回答「$elderName」药箱里药品的说明书内容，其它问题请您问医生", onBack)
        Column(Modifier.weight(1f).verticalScroll(chatScroll).padding(vertical = 6.dp)) {
            chat.forEach { msg ->
                val q = msg.q
                // A message with a question is drawn only as the user's bubble; a message with a
                // null question is a reply card.
                if (q != null) {
                    // 提问气泡：品牌色胶囊
                    Row(Modifier.fillMaxWidth().padding(start = 48.dp, top = 6.dp, end = 12.dp), horizontalArrangement = Arrangement.End) {
                        Box(Modifier.background(brandBrush, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp, vertical = 10.dp)) {
                            T(q, if (elder) 18.sp else 16.sp, Color.White)
                        }
                    }
                } else {
                    // 回复卡
                    Column(Modifier.padding(start = 12.dp, top = 6.dp, end = 48.dp)) {
                        YaxCard(bottomMargin = 12.dp) { AskMessageContent(msg, elder, tts) }
                    }
                }
            }
            // Shown for as long as busy is true, below the last message.
            if (busy) T("小药师正在翻说明书…", 14.sp, YaxColor.ink3, modifier = Modifier.padding(start = 16.dp, top = 8.dp))
            // 首次进入显示引导问法
            if (chat.size == 1) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    // Tapping a chip only fills the input; sending still goes through send.
                    listOf("饭前吃还是饭后吃？", "一天吃几次？", "有什么禁忌吗？").forEach { s ->
                        Box(Modifier.weight(1f).padding(3.dp)) { ChipBtn(s, { input = s }, null, false) }
                    }
                }
            }
        }
        // 输入框（语音 + 输入框 + 发送，底部避开 gesture 导航栏）
        Row(Modifier.fillMaxWidth().background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            .padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The hint switches while voice input is listening.
                YaxInput(input, { input = it }, when {
                    listening.value -> "正在听您说话…"
                    else -> "输入您的问题，如：这个药饭前吃还是饭后吃？"
                })
            }
            // The voice button is left out when voice input is not available on the device.
            if (voice.available) {
                Spacer(Modifier.width(8.dp))
                val isOn = listening.value
                Box(Modifier.size(44.dp)
                    .background(if (isOn) YaxColor.brand else YaxColor.chipGrey, CircleShape)
                    .clickableNoRipple { voice.toggle() },
                    contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        YaxIcon(YaxIcons.mic, 14.dp, if (isOn) Color.White else YaxColor.ink2)
                        T("语音", 13.sp, if (isOn) Color.White else YaxColor.ink, bold = true)
                    }
                }
            }
            Spacer(Modifier.width(10.dp))
            // Disabled while busy, matching the busy check inside send.
            PrimaryButton("发送", send, Modifier.width(72.dp),
                (if (elder) 17 else 15).sp, enabled = !busy)
        }
    }
}

/** 无点击水波纹的点击 */
internal fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = MutableInteractionSource(), indication = null) { onClick() }
