/*
 * Exercises the elder's medication history (list and calendar) and the pharmacist question box
 * through MainActivity under Robolectric. Cards and check-ins are created over HTTP with the
 * elder's token, or written straight into TestEnv.backend.meds when a past date is needed. The
 * screen is then re-queried through taps that trigger a refetch. @After closes the scenario and
 * clears the saved session.
 */
package cn.elberen.app

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Jobs 15-16: history (list + calendar) and the question box, from the elder's Me tab. */
@RunWith(AndroidJUnit4::class)
class HistoryAskTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var sc: ActivityScenario<MainActivity>? = null

    @After fun close() { sc?.close(); Session.clear(ctx) }

    /**
     * Creates a card over HTTP and returns only its id, which checkin() needs.
     */
    private fun card(tk: String, name: String, dose: String, times: String) = TestEnv.http("POST", "/api/cards",
        JSONObject().put("drug_name", name).put("dosage_per_time", dose).put("times_per_day", times), tk).getJSONObject("card").getString("id")
    private fun checkin(tk: String, id: String, slot: String) = TestEnv.http("POST", "/api/checkins", JSONObject().put("card_id", id).put("slot", slot), tk)

    /** Signs in as [s], opens the app and goes Me tab -> [row]. */
    private fun open(s: JSONObject, row: String) {
        TestEnv.signIn(ctx, s)
        sc = ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.advanceTimeBy(3_000)
        rule.tap("我的"); rule.tap(row)
    }

    @Test fun historyListFiltersByRangeAndDrug_calendarPagesAndShowsTheDay() {
        val e = TestEnv.newUser("elder", "赵大爷"); val tk = e.getString("token")
        val a = card(tk, "阿司匹林肠溶片", "1片", "每日1次")
        val b = card(tk, "二甲双胍片", "2片", "每日2次")
        open(e, "我的服药记录")
        rule.see("这段时间还没有打卡记录")
        // These check-ins happen after the screen has loaded, so it still shows the empty state
        // until a range tap refetches.
        checkin(tk, a, "早"); checkin(tk, b, "早"); checkin(tk, b, "晚")
        rule.tap("近7天")                             // refetch: streak, totals and one card per day
        // Three check-ins, all today, give a one-day total; "3次" is matched exactly so that it
        // does not hit "打卡 3 次".
        rule.see("打卡 3 次"); rule.see("1天"); rule.see("3次", false); rule.see("晚 · 2片")
        rule.tap("阿司匹林肠溶片（1次）")               // per-drug filter refetches
        rule.see("打卡 1 次")
        assertFalse(rule.has("二甲双胍片", false))
        rule.see("早 · 1片")
        rule.tap("日历")
        val c = Calendar.getInstance()
        val month = "${c.get(Calendar.YEAR)}年${c.get(Calendar.MONTH) + 1}月"
        rule.see(month); rule.see("已吃 3/3 次"); rule.see("阿司匹林肠溶片", false)
        // The calendar will not page forward past the current month, so the title stays the same.
        rule.tap("›"); rule.see(month)                // never past this month
        // Paging back shows the previous month; the wait ends once the current month's title is
        // gone.
        rule.tap("‹"); rule.waitUntil(10_000) { !rule.has(month) }
        rule.tap("›"); rule.see(month)
        // a check-in 10 days ago, outside the list's 7 days: the calendar still has its details
        val past = LocalDate.now().minusDays(10)
        val uid = e.getJSONObject("user").getString("id")
        // Writes straight into the backend's in-memory meds with a date ten days back, which the
        // HTTP check-in route does not take.
        TestEnv.backend.meds.run { checkin(uid, addCard(uid, JSONObject().put("drug_name", "维生素C"), past), "早", past) }
        // Switching views makes the calendar load again, so it picks up the record written
        // in-process.
        rule.tap("列表"); rule.tap("日历")
        // Ten days back may fall in the previous month; only then does the calendar need one page
        // back.
        if (past.monthValue != LocalDate.now().monthValue) rule.tap("‹")
        rule.tap("${past.dayOfMonth}"); rule.see("维生素C")
        assertFalse(rule.has("只保留近 90 天"))
    }

    @Test fun askAnswersFromCards_elderHearsIt_over200Refused() {
        val e = TestEnv.newUser("elder", "钱奶奶")
        card(e.getString("token"), "阿司匹林肠溶片", "1片", "每日2次")
        open(e, "问药师")
        rule.tap("一天吃几次？")                         // hint chip fills the box
        rule.onNode(hasSetTextAction() and hasText("一天吃几次？")).assertExists()
        rule.tap("发送")
        rule.see("「阿司匹林肠溶片」一天吃几次：每日2次。")
        rule.see("停止")                               // an elder's answer is read aloud
        rule.tap("停止"); rule.waitUntil(10_000) { !rule.has("停止") }
        // 201 characters is one more than the box allows, so sending must be refused with a toast.
        val long = "饭".repeat(201)
        rule.onNode(hasSetTextAction()).performTextReplacement(long); rule.tap("发送")
        assertEquals("问题太长了，请简短一些", ShadowToast.getTextOfLatestToast())
        // After the refusal the long text stays in the field instead of being cleared.
        rule.onNode(hasSetTextAction() and hasText(long)).assertExists()
    }
}
