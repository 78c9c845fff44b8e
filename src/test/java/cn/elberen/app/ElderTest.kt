/*
 * Exercises the elder's side of the app under Robolectric, with each test signed in as a new elder
 * created through TestEnv. open signs in, launches MainActivity and moves past the splash. The
 * test then taps Compose nodes by text and confirms the effect both on screen and on the backend,
 * through server polls of the HTTP API. The scenario is kept in sc so that @After can close it and
 * clear Session, whatever state the test left.
 */
package cn.elberen.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 9-12 from the elder's side: MainActivity signed in as an elder, through the stand-in. */
@RunWith(AndroidJUnit4::class)
class ElderTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Unlike AuthTest, the context is fetched once when the test instance is built.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * This stays null until open runs, so close does nothing for a test that never opened the app.
     */
    private var sc: ActivityScenario<MainActivity>? = null

    @After fun close() { sc?.close(); Session.clear(ctx) }

    private fun tok(s: JSONObject) = s.getString("token")
    private fun u(s: JSONObject, k: String) = s.getJSONObject("user").getString(k)
    private fun api(path: String, s: JSONObject) = TestEnv.http("GET", path, null, tok(s))

    /** A new elder with one card taken morning and evening. */
    private fun elderWithCard(name: String) = TestEnv.newUser("elder", name).also {
        TestEnv.http("POST", "/api/cards", JSONObject().put("drug_name", "阿司匹林").put("dosage_per_time", "1片")
            .put("times_per_day", "每日2次").put("timing", "饭后"), tok(it))
    }

    /** Opens the app signed in as [s]: past the splash, on the elder home. */
    private fun open(s: JSONObject) {
        TestEnv.signIn(ctx, s)
        sc = ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.advanceTimeBy(3_000)
        rule.see("点一下药就记下吃过了")
    }

    /**
     * The check usually calls the HTTP API, so it repeats backend requests until they report the
     * change or 10 s pass.
     */
    private fun server(check: () -> Boolean) = rule.waitUntil(10_000) { check() }
    private fun tap(t: String, last: Boolean = false) = rule.tap(t, last = last)
    /**
     * The field is chosen by its index among editable nodes, and replacing the text means earlier
     * input does not add up.
     */
    private fun type(i: Int, s: String) { rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(s); rule.waitForIdle() }
    /**
     * Back is sent through the activity's dispatcher on its own thread, the same path a system
     * back press takes.
     */
    private fun back() { sc!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
    /**
     * With a single card, the first item of the first schedule entry is that card's first dose of
     * the day.
     */
    private fun done(s: JSONObject) = api("/api/today", s).getJSONArray("schedule").getJSONObject(0).getJSONArray("items").getJSONObject(0).getBoolean("done")

    @Test fun todayTicksAndUnticksADoseAndReadsWhatIsDue() {
        val e = elderWithCard("王奶奶")
        open(e)
        rule.see("0/2")
        // Tapping the same dose twice toggles it, and the counter goes 0/2, then 1/2, then back to
        // 0/2 only after the backend agrees each time.
        tap("阿司匹林 · 1片")
        server { done(e) }
        rule.see("1/2")
        tap("阿司匹林 · 1片")
        server { !done(e) }
        rule.see("0/2")
        tap("读给我听"); rule.see("停止朗读")
    }

    @Test fun emptyDayShowsEmptyStateAndPermissionBannerIsRecheckedOnResume() {
        val nm = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Notifications are turned off through the shadow NotificationManager before launch, so
        // the warning banner shows from the start.
        nm.setNotificationsEnabled(false)
        open(TestEnv.newUser("elder", "李爷爷"))
        rule.see("今天没有安排吃药")
        rule.see("提醒可能不会准时响"); rule.see("手机还没打开：通知")
        // the user turns notifications on in the settings and comes back
        nm.setNotificationsEnabled(true)
        // Going from RESUMED to STARTED and back drives onPause and onResume, which is when the
        // banner must be checked again.
        sc!!.moveToState(Lifecycle.State.STARTED); sc!!.moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(10_000) { !rule.has("手机还没打开：通知") }
    }

    @Test fun cardsListOpensTheDialogReadOnlyForTheElder_andAddsAMedicine() {
        open(elderWithCard("赵奶奶"))
        tap("我的药")
        tap("阿司匹林")
        rule.see("一次吃多少"); rule.see("饭后")
        // An elder opening a card sees its details but neither the remaining-count editor nor the
        // reminder settings.
        assertFalse(rule.has("改余量")); assertFalse(rule.has("提醒设置"))
        tap("读给我听", last = true); rule.see("停止朗读")
        tap("＋ 录一种新药"); rule.see("正在给「我自己」录药")
    }

    @Test fun meRowsOpenPages_andLogoutTellsServerAndClearsSession() {
        val e = elderWithCard("孙爷爷")
        open(e)
        // this phone has the elder's alarms (as a login's sync leaves them)
        ReminderSync.apply(ctx, org.json.JSONArray().put(JSONObject().put("slot", "早").put("time", "08:00")), JSONObject())
        assertTrue(ReminderStore(ctx).all().isNotEmpty())
        tap("我的")
        // Each row must open its page, and back must return to the Me page, which is recognised by
        // the about row.
        listOf("我的服药记录" to "日历一眼看全勤", "我的健康记录" to "我的健康管理", "问药师" to "只回答「我」").forEach { (row, page) ->
            tap(row); rule.see(page); back(); rule.see("关于药安心")
        }
        tap("关于药安心"); rule.see("版本 5.1(28)"); tap("知道了")
        tap("退出登录"); rule.see("在登录页点一下「是我，进入」"); tap("退出")
        rule.see("没有账号？注册新账号")
        // After logout the old token must be rejected by the server as well, not just forgotten
        // locally.
        assertTrue(api("/api/auth/me", e).has("error"))
        assertNull(Session.user)
        assertTrue(ReminderStore(ctx).all().isEmpty())
    }

    @Test fun bindsAPhoneWithACode_wrongCodeShowsTheError() {
        // an elder account a family member opened has no phone
        val f = TestEnv.newUser("family", "小周")
        val id = TestEnv.http("POST", "/api/family/elder-accounts", JSONObject().put("name", "周爷爷"), tok(f)).getJSONObject("elder").getString("id")
        val link = TestEnv.http("POST", "/api/family/setup-link", JSONObject().put("elder_id", id), tok(f))
        // Confirming a setup link signs in as the elder account the family member created, which
        // has no phone yet.
        val e = TestEnv.http("POST", "/api/auth/setup-confirm", JSONObject().put("token", link.getString("token")))
        val phone = "136%08d".format((System.nanoTime() % 100_000_000).toInt())
        open(e)
        tap("我的"); rule.see("绑定手机号")
        type(0, phone); tap("获取验证码")
        rule.toast("验证码已发送")
        val code = TestEnv.backend.lastCode(phone)!!
        type(1, if (code == "000000") "111111" else "000000"); tap("绑定")
        rule.toast("验证码不正确")
        type(1, code); tap("绑定")
        rule.waitUntil(10_000) { !rule.has("绑定手机号") }
        assertEquals(phone, Session.user?.phone)
        assertEquals(phone, api("/api/auth/me", e).getJSONObject("user").getString("phone"))
    }

    @Test fun removesALoginDevice() {
        val e = TestEnv.newUser("elder", "吴奶奶")
        TestEnv.http("POST", "/api/auth/login-password", JSONObject().put("phone", u(e, "phone")).put("password", TestEnv.PASSWORD)
            .put("fingerprint", "fp-old").put("device_label", "奶奶的旧手机"))
        open(e)
        tap("我的"); rule.see("奶奶的旧手机")
        tap("移除")
        server { api("/api/auth/my-devices", e).getJSONArray("devices").length() == 0 }
        rule.waitUntil(10_000) { !rule.has("奶奶的旧手机") }
    }

    @Test fun deletesTheAccountWithAnSmsCode_thenItCannotLogIn() {
        val e = elderWithCard("郑奶奶"); val phone = u(e, "phone")
        open(e)
        tap("我的"); tap("注销账号")
        // Confirming before any code has been sent must be refused with a prompt to verify first.
        tap("确认注销"); rule.see("请先完成验证")
        tap("获取")
        // The code is read only after the backend has recorded one, since sending happens
        // asynchronously.
        server { TestEnv.backend.lastCode(phone) != null }
        type(0, if (TestEnv.backend.lastCode(phone) == "000000") "111111" else "000000"); tap("确认注销")
        rule.see("验证码不正确")
        type(0, TestEnv.backend.lastCode(phone)!!); tap("确认注销")
        rule.see("没有账号？注册新账号")
        assertNull(Session.user)
        // After deletion, a login with the old password must return an error.
        assertTrue(TestEnv.http("POST", "/api/auth/login-password", JSONObject().put("phone", phone).put("password", TestEnv.PASSWORD)).has("error"))
    }
}
