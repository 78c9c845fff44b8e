/*
 * Robolectric UI tests drive MainActivity through adding a medicine: by parsed text, by hand, by a
 * family member for a bound elder, and from album photos. Each test signs a fresh user in through
 * TestEnv, launches the activity, advances the compose clock by 3 seconds, and then moves around
 * by tapping visible text. Results are checked both on screen and through TestEnv.http calls to
 * /api/today and /api/cards. The helpers poll instead of asserting once, because screens and
 * toasts settle only after asynchronous work.
 */
package cn.elberen.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 19: add a medicine by text, photo or hand -> confirm form -> saved card in today's schedule. */
@RunWith(AndroidJUnit4::class)
class AddMedTest {
    /**
     * An empty rule, because ActivityScenario launches the activity and the rule only attaches to
     * it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var me: JSONObject

    /** [user] logged in, the app started on its home. */
    private fun start(user: JSONObject): ActivityScenario<MainActivity> {
        // me is stored so that slotsOf defaults to this user's token.
        me = user; TestEnv.signIn(ctx, user)
        return ActivityScenario.launch(MainActivity::class.java).also { rule.mainClock.advanceTimeBy(3_000) }
    }
    /** A new elder: 我的药 -> 录一种新药 -> [way]. */
    private fun open(way: String) = start(TestEnv.newUser("elder", "陈阿婆")).also { tap("我的药"); tap("＋ 录一种新药"); tap(way) }

    /**
     * Polls up to 400 times with 20ms sleeps, about 8 seconds, then asserts once more so a timeout
     * fails with the condition's final value.
     */
    private fun waitFor(cond: () -> Boolean) { repeat(400) { rule.waitForIdle(); if (cond()) return; Thread.sleep(20) }; assertTrue(cond()) }
    private fun see(text: String) = waitFor { rule.has(text) }
    private fun tap(text: String) {
        // When the text appears more than once, the last node is tapped. Scrolling is tried, and a
        // failure, such as a node outside any scroll container, is ignored.
        see(text); rule.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Only the most recent toast is compared, so an earlier identical toast can still satisfy it
     * until it is reset.
     */
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }
    private fun fields() = rule.onAllNodes(hasSetTextAction())
    /**
     * The current text of every editable field, in the order the semantics tree lists them.
     */
    private fun values() = fields().fetchSemanticsNodes().map { it.config[SemanticsProperties.EditableText].text }
    /** Slots of today's schedule (on the stand-in) holding [drug], for the user with [token]. */
    private fun slotsOf(drug: String, token: String = me.getString("token")): List<String> {
        val s = TestEnv.http("GET", "/api/today", token = token).getJSONArray("schedule")
        // The match is a substring test on each slot's items JSON text.
        return (0 until s.length()).map { s.getJSONObject(it) }.filter { it.getJSONArray("items").toString().contains(drug) }.map { it.getString("slot") }
    }

    @Test fun byText_tooShortRefused_parseFillsForm_slotsFromParse_saveInTodayThenHome() {
        open("文字录药").use {
            // A single character is refused before any form appears.
            fields().onFirst().performTextInput("药"); tap("AI 帮我填")
            toast("请把药名（最好还有吃法）写完整一些"); assertFalse(rule.has("请逐项核对"))
            fields().onFirst().performTextReplacement("阿托伐他汀钙片，20mg，每次1片，每天1次，睡前吃")
            tap("AI 帮我填"); see("请逐项核对")
            // The first five fields in order; the second is expected to stay empty after parsing.
            assertEquals(listOf("阿托伐他汀钙片", "", "20mg", "1片", "每日1次"), values().take(5))
            tap("确认保存"); see("已保存"); tap("好的"); see("今天吃药")
        }
        // schedule_slots (睡前) win over "1次" (早)
        assertEquals(listOf("睡前"), slotsOf("阿托伐他汀钙片"))
        // The card is also listed under the user's own cards.
        assertTrue(TestEnv.http("GET", "/api/cards", token = me.getString("token")).toString().contains("阿托伐他汀钙片"))
    }

    @Test fun byHand_emptyForm_refusedWithoutRequiredFieldsOrASlot() {
        val refused = "药品名、规格、剂量、次数、时段都要填一下"
        open("手动逐项填").use {
            // The manual form opens with every field empty.
            see("请逐项核对"); assertTrue(values().all { it.isEmpty() })
            // Clearing the toasts here means the next wait cannot pass on this same refusal.
            tap("确认保存"); toast(refused); ShadowToast.reset()
            // Fills fields 0, 2, 3 and 4 by index.
            mapOf(0 to "降压片", 2 to "5mg", 3 to "1片", 4 to "每日1次").forEach { (i, v) -> fields()[i].performTextInput(v) }
            tap("早") // the empty form's only slot, now off
            tap("确认保存"); toast(refused); assertFalse(rule.has("已保存"))
            // Once 晚 is chosen the save succeeds, and only that slot is stored.
            tap("晚"); tap("确认保存"); see("已保存")
        }
        assertEquals(listOf("晚"), slotsOf("降压片"))
    }

    @Test fun familyAddsForTheirElder_slotsFromTimesADay_cardIsTheElders() {
        val elder = TestEnv.newUser("elder", "周爷爷"); val fam = TestEnv.newUser("family", "周小红")
        // The family account is bound through the API with the elder's bind_code before the UI
        // starts.
        TestEnv.http("POST", "/api/family/bind", JSONObject().put("bind_code", elder.getJSONObject("user").getString("bind_code")), fam.getString("token"))
        start(fam).use {
            tap("周爷爷"); tap("帮 TA 录一种新药"); see("正在给「周爷爷」录药"); tap("文字录药")
            fields().onFirst().performTextInput("维生素C片，100mg，一次2片，一天3次")
            tap("AI 帮我填"); see("请逐项核对"); tap("确认保存"); see("已保存")
        }
        // The card lands on the elder's schedule.
        assertEquals(listOf("早", "中", "晚"), slotsOf("维生素C片", elder.getString("token")))
        // The family account has no cards of its own.
        assertEquals(0, TestEnv.http("GET", "/api/cards", token = fam.getString("token")).getJSONArray("cards").length())
    }

    /**
     * A 64x64 PNG in one solid colour. Black (0) triggers the darkness refusal and white
     * (0xFFFFFF) passes it.
     */
    private fun png(rgb: Int) = ByteArrayOutputStream().also { out ->
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) for (y in 0 until 64) setRGB(x, y, rgb) }, "png", out)
    }.toByteArray()

    // (An undecodable photo's own refusal toasts after Dispatchers.IO, which the compose test's effect
    // dispatcher resumes off the main thread, so it can't run here.)
    @Test fun byPhoto_upToThreeFromAlbum_fourthRefused_darkRefusedWithReason_thenRecognised() {
        open("拍照录药").use { sc ->
            lateinit var act: Activity
            sc.onActivity { act = it }
            // the album's answer, as the screen's launcher receives it
            fun pick(bytes: ByteArray) {
                // nanoTime makes each URI distinct, so each pick gets its own registered stream.
                val uri = Uri.parse("content://album/${System.nanoTime()}")
                shadowOf(ctx.contentResolver).registerInputStream(uri, bytes.inputStream())
                tap("从相册选一张")
                // Returns RESULT_OK with the URI to whatever activity the tap started, the way the
                // album would answer.
                shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            see("还没有照片")
            pick(png(0)); see("已准备好 1 张照片"); tap("开始识别"); toast("照片太暗了，换亮一点的地方再拍")
            tap("清空重拍")
            repeat(3) { pick(png(0xFFFFFF)) }; see("已准备好 3 张照片")
            // The fourth pick is refused with a toast and starts no activity, so no
            // started-for-result intent is left.
            tap("从相册选一张"); toast("最多 3 张"); assertNull(shadowOf(act).nextStartedActivityForResult)
            // Recognising the three white photos leads to the review form.
            tap("开始识别"); see("请逐项核对")
        }
    }
}
