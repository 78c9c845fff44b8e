/*
 * Drives the elder's health logs and health records through MainActivity under Robolectric, and
 * checks what the screen shows against the backend's lists. Each test registers a new elder, saves
 * the session with TestEnv.signIn, launches the activity, moves the Compose clock past the splash
 * and opens the health row on the Me tab. The @After hook closes the scenario and clears Session,
 * so the next test starts signed out. The helpers type into a field found by its text and read a
 * JSON array from the backend with the elder's token.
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
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 17-18: health logs and health records, from the elder's Me tab, through the stand-in. */
@RunWith(AndroidJUnit4::class)
class HealthTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var sc: ActivityScenario<MainActivity>? = null

    /**
     * The scenario is null when a test failed before open() launched it, hence the safe call.
     */
    @After fun close() { sc?.close(); Session.clear(ctx) }

    /**
     * The field is found by the text it shows now (its placeholder or the last value typed), so a
     * second edit of the same field must pass the value typed before, as the date retry does.
     */
    private fun type(shown: String, v: String) { rule.onNode(hasSetTextAction() and hasText(shown)).performTextReplacement(v); rule.waitForIdle() }
    private fun list(s: JSONObject, path: String, k: String) = TestEnv.http("GET", path, null, s.getString("token")).getJSONArray(k)

    private fun open(s: JSONObject) {
        TestEnv.signIn(ctx, s)
        sc = ActivityScenario.launch(MainActivity::class.java)
        // Advancing the Compose main clock by 3,000 ms lets the splash route to the home screen
        // before the taps.
        rule.mainClock.advanceTimeBy(3_000)
        rule.tap("我的"); rule.tap("我的健康记录")
    }

    @Test fun healthLogs_bpNeedsBoth_blankRefused_listTrendAndDeleteAfterConfirm() {
        val e = TestEnv.newUser("elder", "孙大爷")
        open(e)
        rule.see("再记 2 次")
        type("收缩压（高压）", "128"); rule.tap("保存这条记录")
        // Only the systolic value is filled, so this toast shows that a blood-pressure log needs
        // both numbers.
        rule.toast("请把数值填完整")
        type("舒张压（低压）", "82"); rule.tap("保存这条记录")
        rule.see("128/82 mmHg")
        val at = list(e, "/api/health-logs?type=bp", "logs").getJSONObject(0).getString("logged_at")
        rule.see(at.substring(11, 16), false)                  // list time is HH:mm
        type("收缩压（高压）", "135"); type("舒张压（低压）", "88"); rule.tap("保存这条记录")
        rule.see("最近一次：135/88 mmHg"); rule.see(" 舒张压（低压）") // trend with the second (diastolic) line
        rule.tap("删除"); rule.see("删除这条记录？"); rule.tap("删除")
        // Deletion finishes in the background, so the test polls the server until one of the two
        // saved logs is left.
        rule.waitUntil(10_000) { list(e, "/api/health-logs?type=bp", "logs").length() == 1 }
        // The glucose tab with an empty field gives the same refusal toast as blood pressure.
        rule.tap("血糖"); rule.tap("保存这条记录")
        rule.toast("请把数值填完整")
        type("血糖值（mmol/L）", "6.2"); rule.tap("保存这条记录")
        rule.see("6.2 mmol/L")
    }

    @Test fun healthRecords_organiseFromText_dateChecked_medsToConfirm_deleteAfterConfirm() {
        val e = TestEnv.newUser("elder", "周奶奶")
        open(e)
        rule.tap("医嘱病历"); rule.see("还没有医嘱或病历")
        rule.tap("记一笔医嘱 / 病历")
        type("打字、点下方小话筒说话，或拍照后点「AI 帮我整理」",
            "2026年8月1日去协和医院复诊，医生说继续吃阿司匹林肠溶片，每日1次，每次1片，饭后吃")
        rule.tap("AI 帮我整理")
        rule.toast("整理好了，请核对后再保存")
        rule.see("协和医院复诊医嘱")
        type("2026-08-01", "2026/8/1"); rule.tap("保存")
        rule.see("日期格式不对，如 2026-08-20")
        assertEquals(0, list(e, "/api/health-records", "records").length())
        type("2026/8/1", "2026-08-01"); rule.tap("保存")
        rule.see("病历里提到的药")
        val rec = list(e, "/api/health-records", "records").getJSONObject(0)
        assertEquals("2026-08-01|协和医院|advice", listOf("visit_date", "hospital", "kind").joinToString("|") { rec.getString(it) })
        rule.tap("加入药箱")
        rule.see("请逐项核对")
        rule.onNode(hasSetTextAction() and hasText("阿司匹林肠溶片")).assertExists()
        // Going back leaves the medicine confirmation without adding anything to the medicine box.
        sc!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tap("医嘱病历"); rule.see("2026-08-01 · 协和医院")
        // The first delete is cancelled with 再想想, so the record must survive until the second
        // confirm.
        rule.tap("删除"); rule.tap("再想想")
        rule.tap("删除"); rule.tap("删除")
        rule.see("还没有医嘱或病历")
        assertEquals(0, list(e, "/api/health-records", "records").length())
    }
}
