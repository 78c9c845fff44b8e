/*
 * Exercises the family member's side of the app under Robolectric: binding and opening elder
 * accounts, watching progress, sending nudges and praise, managing an elder's cards, devices and
 * setup links, and the family's own tab. Each test builds its users and cards through TestEnv's
 * HTTP API, opens MainActivity signed in as the family member, taps Compose nodes by text and then
 * polls the API until the backend reflects the action. pair creates the usual fixture: an elder
 * bound to a family member, with one card. The scenario is lateinit and closed after each test
 * only if open ran.
 */
package cn.elberen.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 13 and 14 (and the family Me / own tabs): MainActivity signed in as a family member, through the stand-in. */
@RunWith(AndroidJUnit4::class)
class FamilyTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var sc: ActivityScenario<MainActivity>
    /**
     * The isInitialized check covers tests that fail before open assigns sc.
     */
    @After fun close() { if (::sc.isInitialized) sc.close() }

    private fun user(role: String, name: String) = TestEnv.newUser(role, name)
    private fun tok(s: JSONObject) = s.getString("token")
    private fun u(s: JSONObject, k: String) = s.getJSONObject("user").getString(k)
    private fun api(path: String, s: JSONObject) = TestEnv.http("GET", path, null, tok(s))
    /**
     * This reads the first card in the elder's list; after deletions it is whichever card remains
     * first.
     */
    private fun cardOf(e: JSONObject) = api("/api/cards", e).getJSONArray("cards").getJSONObject(0)

    /** A new elder with one morning card (30 left), bound to a new family member: (elder, family, card id). */
    private fun pair(name: String): Triple<JSONObject, JSONObject, String> {
        val e = user("elder", name); val f = user("family", "小$name")
        TestEnv.http("POST", "/api/family/bind", JSONObject().put("bind_code", u(e, "bind_code")), tok(f))
        val c = TestEnv.http("POST", "/api/cards", JSONObject().put("drug_name", "阿司匹林").put("dosage_per_time", "1片")
            .put("times_per_day", "每日1次").put("remaining_doses", "30"), tok(e))
        return Triple(e, f, c.getJSONObject("card").getString("id"))
    }

    /** Opens the app signed in as [fam]: past the splash, on the family home. */
    private fun open(fam: JSONObject) {
        TestEnv.signIn(ctx, fam)
        sc = ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.advanceTimeBy(3_000)
        rule.see("看看家人今天吃药了没")
    }

    private fun server(check: () -> Boolean) = rule.waitUntil(10_000) { check() }
    private fun tap(t: String, sub: Boolean = false, last: Boolean = false) = rule.tap(t, sub, last)
    /**
     * The text always goes into the first editable node on screen, replacing what it held.
     */
    private fun type(s: String) { rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(s); rule.waitForIdle() }
    private fun textWith(sub: String): String {
        rule.see(sub)
        // A node's text can be split over several parts, which are joined here into the full
        // string; for example, a label followed by "\n" and a URL comes back as one value.
        return rule.onAllNodesWithText(sub, substring = true).onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("") { it.text }
    }
    private fun back() { sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    @Test fun bindsAnElderByCodeAndShowsAWrongCode() {
        val e = user("elder", "赵奶奶"); val f = user("family", "小赵")
        open(f)
        rule.see("还没有绑定家人")
        tap("绑定家人")
        type("000000"); tap("绑定")
        rule.see("绑定码不对")
        type(u(e, "bind_code")); tap("绑定")
        rule.see("赵奶奶")
        rule.toast("已绑定 赵奶奶")
        assertEquals(u(e, "id"), api("/api/family/elders", f).getJSONArray("elders").getJSONObject(0).getString("id"))
    }

    @Test fun createsAnElderAccountWhoseLinkOpensSetup() {
        val f = user("family", "小钱")
        open(f)
        tap("帮家人开账号", sub = true)
        type("钱爷爷"); tap("开账号")
        // The part after the first line break is the URL; it must match the clipboard and resolve
        // to the new elder's name.
        val url = textWith("yaoanxin://setup?token=").substringAfter("\n")
        tap("复制链接")
        sc.onActivity {
            val clip = (it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
            assertEquals(url, clip.getItemAt(0).text.toString())
        }
        assertEquals("钱爷爷", TestEnv.http("GET", "/api/auth/setup-info?token=" + url.substringAfter("token=")).getString("elder_name"))
        rule.see("钱爷爷")
    }

    @Test fun listShowsProgressAndNudgeAndPraiseReachTheElder() {
        val (e, f, card) = pair("孙奶奶")
        TestEnv.http("POST", "/api/cards", JSONObject().put("drug_name", "二甲双胍").put("times_per_day", "每日1次"), tok(e))
        // A check-in for one card's morning slot, out of two cards, makes the list show 1/2.
        TestEnv.http("POST", "/api/checkins", JSONObject().put("card_id", card).put("slot", "早"), tok(e))
        open(f)
        rule.see("1/2")
        tap("提醒吃药")
        // The nudge must be visible in the elder's own today data, not just confirmed by a toast.
        server { api("/api/today", e).getJSONArray("nudges").length() == 1 }
        rule.toast("已提醒 孙奶奶 记得吃药")
        tap("鼓励一下"); type("奶奶真棒"); tap("送上鼓励")
        server { api("/api/today", e).getJSONArray("praise").optJSONObject(0)?.optString("message") == "奶奶真棒" }
    }

    @Test fun detailTicksADoseAndManagesACard() {
        val (e, f, card) = pair("周奶奶")
        val vc = TestEnv.http("POST", "/api/cards", JSONObject().put("drug_name", "维生素C").put("dosage_per_time", "1片"), tok(e)).getJSONObject("card").getString("id")
        open(f)
        tap("周奶奶"); rule.see("周奶奶的药盒")
        tap("阿司匹林 · 1片")
        server { api("/api/today", e).getInt("done") == 1 }
        tap("阿司匹林")
        tap("未设置", sub = true); type("高血压"); tap("应用")
        server { cardOf(e).optString("condition") == "高血压" }
        tap("提醒设置", sub = true)
        // The reminder editor loads its switches after opening, so the test waits for them before
        // toggling the first one off.
        rule.waitUntil(10_000) { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(isToggleable()).onFirst().performClick(); tap("保存")
        // Toggling the first switch and saving must leave the first reminder time disabled on the
        // backend.
        server { !TestEnv.http("GET", "/api/cards/$card/reminders", null, tok(e)).getJSONArray("times").getJSONObject(0).getBoolean("enabled") }
        rule.waitUntil(10_000) { !rule.has("提醒时间") } // the stand-in has it before the app's reply closes the dialog
        tap("改余量"); type("20"); tap("保存")
        server { cardOf(e).optInt("remaining_doses") == 20 }
        rule.waitUntil(10_000) { !rule.has("改余量") }
        // The second delete tap is the confirmation, which is the last matching node.
        tap("阿司匹林"); tap("删除"); tap("删除", last = true)
        server { api("/api/cards", e).getJSONArray("cards").length() == 1 }
        rule.waitUntil(10_000) { !rule.has("改余量") }
        // The card is removed on the backend after its dialog opens, so the edit below fails; the
        // toast appears and the editor must stay open.
        tap("维生素C"); TestEnv.http("DELETE", "/api/cards/$vc", null, tok(e))    // deleted on the elder's phone meanwhile
        tap("未设置", sub = true); type("缺乏"); tap("应用")
        rule.toast("保存失败，请检查网络或连接"); rule.see("应用")               // the editor stays open
    }

    @Test fun detailRemovesADeviceAndSharesAndRevokesTheLink() {
        val (e, f) = pair("吴奶奶")
        TestEnv.http("POST", "/api/auth/login-password", JSONObject().put("phone", u(e, "phone")).put("password", TestEnv.PASSWORD)
            .put("fingerprint", "fp-wu").put("device_label", "奶奶的手机"))
        open(f)
        tap("吴奶奶"); rule.see("奶奶的手机")
        tap("移除")
        server { api("/api/family/elders/${u(e, "id")}/devices", f).getJSONArray("devices").length() == 0 }
        rule.see("还没有开通的设备")
        tap("生成开通链接")
        val url = textWith("yaoanxin://")
        val setupInfo = "/api/auth/setup-info?token=" + url.substringAfter("token=")
        assertEquals("吴奶奶", TestEnv.http("GET", setupInfo).getString("elder_name"))
        tap("发送链接")
        sc.onActivity {
            // Sharing starts a chooser whose EXTRA_INTENT holds the send intent; its text must end
            // with a line break followed by the link.
            val sent = shadowOf(it).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\n" + url))
        }
        tap("作废链接")
        // After revoking, setup-info for that token must return an error.
        server { TestEnv.http("GET", setupInfo).has("error") }
        rule.toast("链接已作废")
        tap("生成开通链接"); val url2 = textWith("yaoanxin://")
        // Logging out on the backend makes the family token invalid, so revoking fails, the link
        // stays on screen and it still resolves.
        TestEnv.http("POST", "/api/auth/logout", null, tok(f))              // signed out elsewhere: revoking fails
        tap("作废链接"); rule.toast("登录已失效，请重新登录")
        rule.see(url2); assertEquals("吴奶奶", TestEnv.http("GET", "/api/auth/setup-info?token=" + url2.substringAfter("token=")).getString("elder_name"))
    }

    @Test fun detailRowsOpenThatEldersPages() {
        val (_, f) = pair("郑奶奶")
        open(f)
        tap("郑奶奶")
        // Each row of an elder's detail must open that elder's page, and back must return to the
        // detail screen.
        listOf("郑奶奶的服药记录" to "日历一眼看全勤", "郑奶奶的健康记录" to "郑奶奶的健康管理",
            "问药师" to "只回答「郑奶奶」", "帮 TA 录一种新药" to "正在给「郑奶奶」录药").forEach { (row, page) ->
            tap(row); rule.see(page); back(); rule.see("郑奶奶的药盒")
        }
    }

    @Test fun ownTabAndLogout() {
        val f = user("family", "小冯")
        open(f)
        tap("我自己"); rule.see("点一下药就记下吃过了")
        tap("我的"); tap("退出登录"); tap("退出")
        rule.see("没有账号？注册新账号")
        // Logging out must invalidate the token on the server and clear Session.user on the phone.
        assertTrue(api("/api/auth/me", f).has("error"))
        assertEquals(null, Session.user)
    }
}
