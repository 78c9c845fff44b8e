/*
 * Drives the sign-in paths of the app end to end under Robolectric: splash and crash reporting,
 * SMS and password login, registration, password reset, elder recognition, demo mode and setup
 * links. Each test launches MainActivity or SetupActivity through ActivityScenario, drives Compose
 * nodes by their visible text, and then checks Session, shared preferences or the records kept by
 * TestEnv.backend. The small helpers poll the UI because the backend's replies reach the screen
 * asynchronously. Because tests share the static Session, @Before clears it, so every test starts
 * logged out.
 */
package cn.elberen.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1-8: start, login by code / password, register, reset, elder recognition, demo, setup link. */
@RunWith(AndroidJUnit4::class)
class AuthTest {
    /**
     * An empty Compose rule launches no activity of its own, so each test opens the activity it
     * needs with ActivityScenario and still queries its Compose tree through rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * This is a getter, so each use fetches the application context again instead of holding one
     * captured at construction.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    // Session lives in a static object: start every test logged out.
    @Before fun loggedOut() = Session.clear(ctx)

    /**
     * Moving the Compose test clock 3 s forward lets the timed splash finish without real waiting;
     * the returned scenario is used with use so it closes at the end of the block.
     */
    private fun start(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { rule.mainClock.advanceTimeBy(3_000) }

    /** Waits (stand-in replies arrive on the main looper) until the text shows. */
    private fun see(text: String) {
        // This polls up to 300 times with a 20 ms sleep each, so it waits about 6 s plus idle
        // time, then fails with the missing text in the message.
        repeat(300) { rule.waitForIdle(); if (rule.has(text)) return; Thread.sleep(20) }
        throw AssertionError("not shown: $text")
    }
    private fun tap(text: String) {
        // This picks the last node whose text contains the label. The scroll is wrapped in
        // runCatching because performScrollTo throws for a node outside any scrollable container;
        // the click happens either way.
        see(text); rule.onAllNodesWithText(text, substring = true).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }
    /** The i-th text field on the page (from the top). */
    private fun input(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * The field is found by its placeholder together with the set-text action. Once a field holds
     * text, the tests reach it through input(i) and performTextReplacement instead.
     */
    private fun type(placeholder: String, v: String) = rule.onNode(hasSetTextAction() and hasText(placeholder)).performTextInput(v)
    /**
     * This polls like see, but finally asserts the condition once more, so a timeout is reported
     * as an assertion failure.
     */
    private fun waitFor(cond: () -> Boolean) { repeat(300) { rule.waitForIdle(); if (cond()) return; Thread.sleep(20) }; assertTrue(cond()) }
    private fun phoneOf(u: JSONObject) = u.getJSONObject("user").getString("phone")
    /**
     * Waiting for the countdown text shows that the code request has finished. The code is then
     * read from the backend's record for that phone, and !! fails the test if none was issued.
     */
    private fun sendCode(phone: String): String {
        tap("获取验证码"); see("秒后重发")
        return TestEnv.backend.lastCode(phone)!!
    }

    /**
     * Any failing step here leaves the default handler unrestored, since the previous handler is
     * set back only after the first block.
     */
    @Test fun startSplashThenLoginOrSavedHome_andCrashReport() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null)     // as in a new process, not an earlier test's app
        start().use {
            see("登  录")
            it.recreate(); see("登  录")                   // a recreated activity does not chain a second handler
            // crash handler: crash.log written and the report posted to the stand-in, once each
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom-auth"))
            // Counting by split: a log holding "…boom-auth…" splits into 2 parts, giving 1
            // occurrence; a handler chained twice would give 2.
            assertEquals(1, File(ctx.filesDir, "crash.log").readText().split("boom-auth").size - 1)
            // The report list is read while holding its own monitor, and the count is taken inside
            // that block.
            assertEquals(1, synchronized(TestEnv.backend.crashReports) { TestEnv.backend.crashReports.count { it.toString().contains("boom-auth") } })
        }
        Thread.setDefaultUncaughtExceptionHandler(prev)
        // a saved session skips login: elder -> elder home, family -> family home
        TestEnv.signIn(ctx, TestEnv.newUser("elder", "张大爷"))
        start().use { see("我的药"); assertFalse(rule.has("登  录")) }
        TestEnv.signIn(ctx, TestEnv.newUser("family", "张小明"))
        start().use { see("我自己"); assertFalse(rule.has("我的药")) }
    }

    /**
     * The card created first for this elder, taken twice a day, is what the reminder sync below is
     * expected to turn into local alarms.
     */
    @Test fun smsLogin_checksPhoneAndCode_savesSessionSyncsRemindersGoesHome() {
        val elder = TestEnv.newUser("elder", "刘奶奶")
        TestEnv.http("POST", "/api/cards", JSONObject().put("drug_name", "阿司匹林").put("times_per_day", "每日2次"), elder.getString("token"))
        val phone = phoneOf(elder)
        start().use {
            see("登  录")
            // A 7-digit number must be refused on the client: the next assertion checks that the
            // backend issued no code for it.
            type("请输入11位手机号", "1380013")
            tap("获取验证码"); see("请先输入正确的11位手机号")
            assertNull(TestEnv.backend.lastCode("1380013"))
            input(0).performTextReplacement(phone)
            val code = sendCode(phone)
            rule.onNodeWithText("秒后重发", substring = true).assertIsNotEnabled()   // 60 s countdown runs
            tap("登  录"); see("请输入6位短信验证码")
            // The wrong code is chosen so it can never equal the real one.
            val wrong = if (code == "000000") "111111" else "000000"
            type("6位数字", wrong); tap("登  录"); see("验证码不正确")
            input(1).performTextReplacement(code); tap("登  录")
            see("我的药")
        }
        assertEquals(elder.getJSONObject("user").getString("id"), Session.user?.id)
        assertEquals(phone, ctx.getSharedPreferences("yax_session", 0).getString("phone", null))
        // Reminder keys hold the slot after the first ':'; the test waits until exactly the two
        // slots of the twice-daily card are stored.
        waitFor { ReminderStore(ctx).all().keys.map { it.substringAfter(':') }.toSet() == setOf("早", "晚") }
    }

    @Test fun passwordLogin_wrongPasswordShowsServerError_thenFamilyHome() {
        val fam = TestEnv.newUser("family", "陈女士")
        start().use {
            tap("密码登录")
            type("请输入11位手机号", phoneOf(fam))
            tap("登  录"); see("请输入密码")
            type("请输入密码", "wrong1234"); tap("登  录"); see("密码不正确")
            input(1).performTextReplacement(TestEnv.PASSWORD)
            tap("登  录"); see("我自己")
        }
        assertEquals("family", Session.user?.role)
    }

    @Test fun register_refusesMissingNameShortAndUnequalPasswords_thenEntersByRole() {
        // "137" plus the last 8 digits of nanoTime, zero-padded, gives an 11-digit number that is
        // new on each run; for example, a remainder of 12345 gives 13700012345.
        val phone = "137%08d".format((System.nanoTime() % 100_000_000).toInt())
        start().use {
            tap("没有账号？注册新账号")
            tap("子女")
            type("手机号", phone)
            val code = sendCode(phone)
            type("6位数字", code)
            type("至少8位，含字母和数字", "abc123"); type("再输一遍密码", "abc123")
            // The validation messages come in this order: name first, then password strength, then
            // the match of the two passwords. Each step fixes only the field the previous message
            // named.
            tap("注册并进入"); see("请填写姓名")
            type("姓名（老人请填真实姓名）", "赵先生")
            tap("注册并进入"); see("密码至少8位，且要同时包含字母和数字")
            // Field indices count from the top: 3 is the password and 4 is its repeat.
            input(3).performTextReplacement("abcd1234")
            tap("注册并进入"); see("两次输入的密码不一致")
            input(4).performTextReplacement("abcd1234")
            tap("注册并进入"); see("我自己")
        }
        assertEquals("赵先生", Session.user?.name)
        assertEquals("family", Session.user?.role)
        assertEquals(phone, Session.user?.phone)
    }

    @Test fun resetPassword_thenBackToPasswordLoginWithPhone_andLogsInWithNewPassword() {
        val u = TestEnv.newUser("elder", "孙爷爷"); val phone = phoneOf(u)
        start().use {
            tap("密码登录"); tap("忘记密码？")
            type("请输入11位手机号", phone)
            val code = sendCode(phone)
            type("6位数字", code)
            type("至少8位，含字母和数字", "newpass99"); type("再输一遍新密码", "newpass98")
            tap("重置密码"); see("两次输入的新密码不一致")
            // Index 3 is the repeat field, which held the mismatching value.
            input(3).performTextReplacement("newpass99")
            tap("重置密码")
            see("登  录")
            assertEquals("密码已重置，请用新密码登录", ShadowToast.getTextOfLatestToast())
            // After the reset the login page reopens with the phone already filled in, so the
            // password is the only field left to type.
            input(0).assert(hasText(phone))   // phone carried over, password tab open
            type("请输入密码", "newpass99"); tap("登  录"); see("我的药")
        }
        assertEquals(u.getJSONObject("user").getString("id"), Session.user?.id)
    }

    @Test fun elderRecognition_notMeStopsAsking_itsMeEntersElderHome() {
        val e = TestEnv.newUser("elder", "周奶奶")
        // the elder once logged in on this phone: the stand-in records the device
        TestEnv.http("POST", "/api/auth/login-password", mergeDev(ctx, JSONObject().put("phone", phoneOf(e)).put("password", TestEnv.PASSWORD)))
        try {
            // Dismissing the recognition prompt must remove the prompt and store elder_ignore in
            // the session preferences.
            start().use { see("周奶奶"); tap("不是我"); rule.waitForIdle(); assertFalse(rule.has("是我，进入")) }
            assertTrue(ctx.getSharedPreferences("yax_session", 0).getBoolean("elder_ignore", false))
            // The sleep gives a late recognition reply time to show before its absence is
            // asserted.
            start().use { see("登  录"); Thread.sleep(500); rule.waitForIdle(); assertFalse(rule.has("周奶奶")) }
            // Clearing the preferences drops elder_ignore, so the next start offers recognition
            // again.
            ctx.getSharedPreferences("yax_session", 0).edit().clear().commit()
            start().use { tap("是我，进入"); see("我的药") }
            assertEquals(e.getJSONObject("user").getString("id"), Session.user?.id)
        } finally {
            // forget this phone again, so other tests' login pages don't recognise the elder
            val devs = TestEnv.http("GET", "/api/auth/my-devices", null, e.getString("token")).getJSONArray("devices")
            // Every device of the elder is deleted, one request per id from the list.
            for (i in 0 until devs.length())
                TestEnv.http("DELETE", "/api/auth/my-devices/" + devs.getJSONObject(i).getString("id"), null, e.getString("token"))
        }
    }

    @Test fun demo_pickElderView_demoCardSwitchesToFamily_andExits() {
        start().use {
            tap("免登录演示（先看看再注册）")
            see("演示模式"); tap("老人视角")
            see("我的药")
            assertEquals("elder", Session.user?.role); assertTrue(Demo.active(ctx))
            // The same Me page offers both switching the view and leaving demo; leaving must end
            // with no session at all.
            tap("我的"); tap("切换视角")
            see("我自己")
            assertEquals("family", Session.user?.role)
            tap("我的"); tap("退出演示")
            see("登  录")
        }
        assertFalse(Session.loggedIn)
    }

    /**
     * The setup URL reaches SetupActivity as the data of a VIEW intent, which is how a tapped link
     * would deliver it.
     */
    private fun setup(url: String): ActivityScenario<SetupActivity> = ActivityScenario.launch(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(ctx, SetupActivity::class.java))

    @Test fun setupLink_notMeLogsNobodyIn_confirmLogsElderInAndOpensApp_blankTokenBroken() {
        val fam = TestEnv.newUser("family", "吴女士"); val t = fam.getString("token")
        val elder = TestEnv.http("POST", "/api/family/elder-accounts", JSONObject().put("name", "吴奶奶"), t).getJSONObject("elder")
        val url = TestEnv.http("POST", "/api/family/setup-link", JSONObject().put("elder_id", elder.getString("id")), t).getString("url")
        // Declining on the setup page must log nobody in, which the assertion after the block
        // checks.
        setup(url).use { see("请问这是您吗？"); see("吴奶奶"); tap("不是我"); see("没关系，什么都没发生") }
        assertFalse(Session.loggedIn)
        setup(url).use {
            tap("是我，开始使用"); see("可以用了！")
            assertEquals(elder.getString("id"), Session.user?.id)
            tap("打开药安心")
            rule.waitForIdle()
            // Robolectric's shadow application records started activities; the next one must be
            // MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(ctx as android.app.Application).nextStartedActivity.component?.className)
        }
        // Session is cleared so the token-less link below starts from logged out.
        Session.clear(ctx)
        setup("yaoanxin://setup").use { see("这个链接不能用了"); see("链接不完整，请让家人重新发一次") }
        assertFalse(Session.loggedIn)
    }
}
