package cn.elberen.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The shared today timeline (TodayTimeline + its slot cards), on the elder's 今天 tab through MainActivity. */
@RunWith(AndroidJUnit4::class)
class UiKitTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var sc: ActivityScenario<MainActivity>? = null
    @After fun close() { sc?.close() }

    private fun tap(t: String) {
        rule.see(t)
        val n = rule.onNodeWithText(t)
        runCatching { n.performScrollTo() }
        n.performClick(); rule.waitForIdle()
    }
    private fun doneOnServer(e: JSONObject) = TestEnv.http("GET", "/api/today", null, e.getString("token")).getInt("done")

    /** A new elder with these cards, signed in, MainActivity past the splash on the today tab: (elder, card ids). */
    private fun open(vararg cards: JSONObject): Pair<JSONObject, List<String>> {
        val e = TestEnv.newUser("elder", "孙奶奶")
        val ids = cards.map { TestEnv.http("POST", "/api/cards", it, e.getString("token")).getJSONObject("card").getString("id") }
        TestEnv.signIn(ctx, e)
        sc = ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.advanceTimeBy(3_000)
        rule.see("点一下药就记下吃过了")
        return e to ids
    }
    private fun card(timing: String) = JSONObject().put("drug_name", "阿司匹林肠溶片（拜阿司匹灵）").put("dosage_per_time", "1片")
        .put("timing", timing).put("schedule_slots", JSONArray().put("早"))

    @Test fun tappingADoseChecksItInAndTappingAgainUndoesIt() {
        val (e, _) = open(card("需要时服用"))
        // Title without the bracketed trade name, with the dose; the as-needed badge.
        rule.see("阿司匹林肠溶片 · 1片"); rule.see("按需"); rule.see("0/1")
        tap("阿司匹林肠溶片 · 1片")
        rule.see("1/1"); assertEquals(1, doneOnServer(e))
        tap("阿司匹林肠溶片 · 1片")
        rule.see("0/1"); assertEquals(0, doneOnServer(e))
    }

    @Test fun aFailedCheckInShowsTheServersErrorAndLeavesTheDoseOpen() {
        val (e, ids) = open(card("饭后"))
        rule.see("阿司匹林肠溶片 · 1片")
        assertEquals(false, rule.has("按需")) // a dose at fixed times has no as-needed badge
        TestEnv.http("DELETE", "/api/cards/${ids[0]}", null, e.getString("token"))
        tap("阿司匹林肠溶片 · 1片")
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null } // the reply is posted to the main looper
        assertEquals("找不到这张药卡", ShadowToast.getTextOfLatestToast())
        assertEquals(0, doneOnServer(e))
    }
}
