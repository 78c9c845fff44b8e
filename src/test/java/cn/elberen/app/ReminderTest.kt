/*
 * Checks the reminder path end to end under Robolectric: syncing cards from the backend into
 * ReminderStore, daily alarm clocks in AlarmManager, the notification posted when one fires, and
 * its taken and snooze actions. It also checks AlarmActivity's buttons, back press and timeout,
 * and the Tts fallback from served audio to the system engine. Every test but the TTS one starts
 * with synced(), which registers an elder with a 早/晚 card and waits for two store entries. Alarms,
 * notifications and server state are matched by key(slot), the user id and slot joined by a colon.
 * The main looper is idled by hand in waitFor because the work is posted to it.
 */
package cn.elberen.app

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** Jobs 20-22: reminders (sync -> store -> alarm clocks -> notification), the alarm screen, read-aloud. */
@RunWith(AndroidJUnit4::class)
class ReminderTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each use reads the application context of the current test.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val am get() = ctx.getSystemService(AlarmManager::class.java)!!
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private lateinit var me: JSONObject
    private lateinit var card: String
    private val token get() = me.getString("token")
    /**
     * For example, user id 1001 and slot 早 give "1001:早", the "key" extra on alarm intents and,
     * through hashCode(), the notification id.
     */
    private fun key(slot: String) = me.getJSONObject("user").getString("id") + ":" + slot

    private fun waitFor(cond: () -> Boolean) {
        // Up to 400 rounds of idling the main looper then sleeping 20 ms (about 8 s plus idle
        // time), returning as soon as cond holds; the final assertTrue reports a timeout as a
        // failure.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        assertTrue(cond())
    }
    /** A new elder with a card taken 早 and 晚, logged in, reminders synced as a login does. */
    private fun synced() {
        me = TestEnv.newUser("elder", "孙奶奶"); TestEnv.signIn(ctx, me)
        card = TestEnv.http("POST", "/api/cards", JSONObject().put("drug_name", "二甲双胍片")
            .put("schedule_slots", JSONArray(listOf("早", "晚"))), token).getJSONObject("card").getString("id")
        // Two slots on one card should give two store entries, one per slot.
        ReminderSync.run(ctx); waitFor { ReminderStore(ctx).all().size == 2 }
    }
    /**
     * Daily alarms carry once=false, and a missing extra also reads false, so once=true picks out
     * only a snooze one-shot.
     */
    private fun alarmOf(slot: String, once: Boolean = false): ScheduledAlarm? = shadowOf(am).scheduledAlarms.find { a ->
        shadowOf(a.operation).savedIntent.let { it.getStringExtra("key") == key(slot) && it.getBooleanExtra("once", false) == once }
    }
    /**
     * Cancelling with the alarm's own PendingIntent removes it from the shadow's scheduled list.
     */
    private fun unarm(slot: String, once: Boolean) = am.cancel(alarmOf(slot, once)!!.operation!!)
    private fun notified(slot: String): Notification? = nm.getNotification(key(slot).hashCode())
    /**
     * Takes today's schedule block for the slot and reports whether its first item is done.
     */
    private fun doneOnServer(slot: String) = TestEnv.http("GET", "/api/today", token = token).getJSONArray("schedule").let { s ->
        (0 until s.length()).map { s.getJSONObject(it) }.first { it.getString("slot") == slot }.getJSONArray("items").getJSONObject(0).getBoolean("done")
    }

    @Test fun sync_armsAlarmClocksAtNextOccurrence_removedSlotLosesItsAlarm() {
        synced()
        val morning = alarmOf("早")!!
        assertNotNull(morning.alarmClockInfo)
        val at = Calendar.getInstance().apply { timeInMillis = morning.triggerAtTime }
        // 早 is expected to ring at 08:00.
        assertEquals(8 to 0, at[Calendar.HOUR_OF_DAY] to at[Calendar.MINUTE])
        // The next ring must fall within the coming 24 hours (86,400,000 ms), so today's 08:00 is
        // used if it is still ahead, else tomorrow's.
        assertTrue(morning.triggerAtTime - Calendar.getInstance().timeInMillis in 0..86_400_000)
        assertEquals(listOf("二甲双胍片"), ReminderStore(ctx).get(key("晚"))!!.drugs)
        assertNotNull(alarmOf("晚"))
        // the server drops 晚: its entry and its alarm go
        TestEnv.http("PATCH", "/api/cards/$card", JSONObject().put("schedule_slots", JSONArray(listOf("早"))), token)
        ReminderSync.run(ctx); waitFor { ReminderStore(ctx).get(key("晚")) == null }
        assertNull(alarmOf("晚")); assertNotNull(alarmOf("早"))
    }

    @Test fun remindFire_postsAlarmNotificationAndRearms_snoozeFireDoesNot_notificationActions() {
        synced()
        // Firing the alarm delivers its intent as AlarmManager would.
        shadowOf(am).fireAlarm(alarmOf("早")!!)
        waitFor { notified("早") != null }
        val n = notified("早")!!
        assertEquals("孙奶奶，该吃早的药啦", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("二甲双胍片"))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertNotNull(alarmOf("早")) // re-armed for tomorrow
        // "10分钟后再提醒": the ring goes, a one-shot in 10 minutes
        n.actions[1].actionIntent.send(); waitFor { alarmOf("早", once = true) != null }
        assertNull(notified("早"))
        // 540,000 to 600,000 ms is 9 to 10 minutes, which allows for the time since the snooze was
        // sent.
        assertTrue(alarmOf("早", once = true)!!.triggerAtTime - System.currentTimeMillis() in 540_000..600_000)
        // the snooze fire rings but does not arm a daily alarm
        unarm("早", once = false)
        shadowOf(am).fireAlarm(alarmOf("早", once = true)!!)
        waitFor { notified("早") != null }
        assertNull(alarmOf("早"))
        // "我吃了": the ring goes, each card of the slot is checked in on the server
        notified("早")!!.actions[0].actionIntent.send()
        // The taken action checks in on the server in the background, so this polls /api/today.
        waitFor { doneOnServer("早") }
        assertNull(notified("早"))
    }

    /**
     * use closes the scenario after the body, even when an assertion inside it throws.
     */
    private fun alarmScreen(key: String, body: ActivityScenario<AlarmActivity>.() -> Unit) =
        ActivityScenario.launch<AlarmActivity>(Intent(ctx, AlarmActivity::class.java).putExtra("key", key)).use(body)
    /**
     * Counts the screen as closed once it is destroyed or finishing, whichever state the scenario
     * reaches first.
     */
    private fun ActivityScenario<AlarmActivity>.closes() =
        waitFor { state == Lifecycle.State.DESTROYED || run { var f = false; onActivity { f = it.isFinishing }; f } }
    private fun see(text: String) = waitFor { rule.has(text, false) }
    /**
     * The last matching node is clicked, because the same text can appear on more than one node.
     */
    private fun tap(text: String) { see(text); rule.onAllNodesWithText(text).onLast().performClick() }

    @Test fun alarmScreen_taken_snoozeAndBack_skip_timeout_unknownKey() {
        synced()
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true) // rings over a locked phone
        alarmScreen(key("晚")) {
            see("孙奶奶，该吃晚的药啦"); see("二甲双胍片")
            tap("我吃了"); see("已记录，真棒！")
            assertTrue(doneOnServer("晚"))
            // Idling 1,300 ms of main-looper time lets the confirmation close the screen by
            // itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_300)); closes()
        }
        alarmScreen(key("早")) { tap("10分钟后再提醒"); closes() }
        assertNotNull(alarmOf("早", once = true))
        unarm("早", once = true)
        // A back press also leaves a one-shot snooze, like the snooze button.
        alarmScreen(key("早")) { see("我吃了"); onActivity { it.onBackPressedDispatcher.onBackPressed() }; closes() }
        assertNotNull(alarmOf("早", once = true))
        unarm("早", once = true)
        alarmScreen(key("早")) { tap("这次先跳过"); closes() }
        // Four idle minutes end the ring on their own; with skip, the check below shows that
        // neither armed a snooze.
        alarmScreen(key("早")) { see("我吃了"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4)); closes() }
        assertNull(alarmOf("早", once = true))
        // A key with no store entry makes the screen close at once.
        alarmScreen("nobody:早") { closes() }
    }

    @Test fun tts_playsTheStandInsAudio_elseTheSystemTts_warnsAtZeroVolume() {
        // Without a registered Chinese language the shadow engine would report it unavailable.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE)
        val warned = ArrayList<String>()
        val tts = Tts(ctx).apply { onError = { warned += it } }
        val sys = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Init is completed by hand, since the shadow does not call the listener itself.
        sys.onInitListener.onInit(TextToSpeech.SUCCESS)
        // the stand-in's audio, fetched from the host setting, plays
        val url = TestEnv.http("POST", "/api/tts", JSONObject().put("text", "该吃药了")).getString("url")
        // MediaInfo(1_000, 0) is a 1 s clip with no preparation delay, so the player can start for
        // this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestEnv.backend.url() + url), ShadowMediaPlayer.MediaInfo(1_000, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, s -> player = s }
        tts.speak("该吃药了")
        waitFor { player?.state == ShadowMediaPlayer.State.STARTED }
        // While the served audio plays, the system engine stays silent.
        assertNull(sys.lastSpokenText)
        // audio that can't be played: the system TTS speaks it, with a warning at zero volume
        ctx.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // No media info is registered for this text's audio, so playback fails and the system
        // engine speaks, warning because the media volume is 0.
        tts.speak("晚上的药")
        waitFor { sys.lastSpokenText == "晚上的药" && "媒体音量是 0，请按手机音量键调大" in warned }
    }
}
