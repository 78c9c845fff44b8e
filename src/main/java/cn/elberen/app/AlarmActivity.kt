/*
 * Shows a reminder over the lock screen, finding it by the intent's "key" extra, then plays a
 * looping alarm sound and vibration and reads the reminder aloud 700 ms later. The three buttons
 * and the back key each go through a handler guarded by the acted flag, so only the first action
 * stops the effects and closes the screen. A 240 000 ms (4 minute) timeout does the same if
 * nothing was chosen. Taking the dose submits one check-in per card on a worker thread, then shows
 * the done state and closes.
 */
package cn.elberen.app

import android.content.Intent
import android.app.KeyguardManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

import cn.elberen.app.ui.YaxTheme

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * 全屏响闹界面：锁屏上方点亮屏幕、持续响铃+震动+语音播报。
 * 用药人点「已服用」静默提交打卡；点「稍后提醒」10 分钟后再响。
 *
 * 4 分钟无人处理即停止响铃并关闭。
 */
class AlarmActivity : ComponentActivity() {

    /**
     * Null until initAlarm finds the reminder, and while it is null the composed UI draws nothing;
     * onNewIntent replaces it so the screen recomposes for the new reminder.
     */
    private val itemState = mutableStateOf<ReminderItem?>(null)
    /**
     * Set on the main thread once check-ins finish, which switches the screen to its done state
     * for the 1.2 s before finish.
     */
    private val doneState = mutableStateOf(false)
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var tts: Tts? = null
    /**
     * Set by the first of onTaken, onSnooze or onSkip; later taps, the timeout and a pending
     * announcement all check it and do nothing.
     */
    private var acted = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Posted only in onCreate and not reposted by onNewIntent, so the 4 minutes count from the
     * first creation.
     */
    private val timeoutRunnable = Runnable {
        if (!acted) {
            stopEffects()
            finish()
        }
    }

    private val speakRunnable = Runnable { speakAloud() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 加载登录态
        Session.load(this)
        windowSetup()
        setContent {
            YaxTheme {
                val item = itemState.value
                if (item != null) {
                    BackHandler { onSnooze() } // 返回键 = 稍后提醒，绝不“静默吞掉”
                    AlarmScreen(item, doneState.value, { onTaken() }, { onSnooze() }, { onSkip() })
                }
            }
        }
        // Runs after setContent so itemState fills in on the first composition; an unknown key
        // finishes the activity at once.
        initAlarm(intent)
        handler.postDelayed(timeoutRunnable, 240_000L)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        stopEffects()
        initAlarm(intent)
    }

    private fun windowSetup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            // No callback is passed, so the outcome of the dismiss request is ignored.
            getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Added on every API level so the screen stays lit while the alarm rings.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun initAlarm(intent: Intent?) {
        // A missing intent or extra becomes an empty key for the store lookup; a null result
        // closes the activity before any sound starts.
        val key = intent?.getStringExtra("key") ?: ""
        val item = ReminderStore(this).get(key)
        if (item == null) { finish(); return }
        itemState.value = item
        // 取消旧通知，避免通知栏残留
        ReminderReceiver.cancelNotification(this, item.key)
        startEffects()
        // 延迟语音播报，等铃声响再念
        handler.removeCallbacks(speakRunnable)
        handler.postDelayed(speakRunnable, 700)
    }

    private fun startEffects() {
        // 铃声（循环直到用户操作）
        try {
            // Falls back to the notification tone when no alarm tone is available; any failure
            // from here to start() is caught, so vibration and speech still run.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Kept before setup, so a player whose source fails is still released by stopEffects.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(this@AlarmActivity, uri)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                // Loops until stopEffects, which only a user action, the timeout or destruction
                // triggers.
                isLooping = true
                prepare()
                start()
            }
        } catch (_: Exception) { /* 无铃声源也不阻断震动/语音 */ }
        // 震动（循环）
        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VibratorManager::class.java))?.defaultVibrator
            } else {
                @Suppress("DEPRECATION") getSystemService(Vibrator::class.java)
            }
            // Timings in ms: wait 0, on 600, off 400, on 600, off 400, on 900; repeat index 0
            // loops the whole 2 900 ms cycle until cancel.
            val pattern = longArrayOf(0, 600, 400, 600, 400, 900)
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } catch (_: Exception) { }
    }

    private fun speakAloud() {
        val item = itemState.value ?: return
        // Skips speaking if the user acted during the 700 ms delay.
        if (acted) return
        // Created lazily and kept across new intents; onDestroy shuts it down.
        if (tts == null) tts = Tts(this)
        // Drug names are joined with the enumeration comma, so ["A","B"] reads as "A、B"; an empty
        // list is replaced by a prompt to open the app.
        val drugs = if (item.drugs.isNotEmpty()) item.drugs.joinToString("、") else "请打开药安心查看"
        tts?.speak("${item.name}，该吃${item.slot}的药啦。本次要服：$drugs")
    }

    /**
     * Each step has its own try, so a failure in one still lets the others run. The player is
     * nulled, so a repeat call skips it. Tts is only stopped here, so it can speak again after a
     * new intent.
     */
    private fun stopEffects() {
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        try { tts?.stop() } catch (_: Exception) {}
    }

    private fun onTaken() {
        if (acted) return
        acted = true
        stopEffects()
        // Without a loaded reminder, closes without submitting anything.
        val item = itemState.value ?: run { finish(); return }
        // 逐张药卡提交打卡，每张最多等 10 秒，结果不影响关闭
        Thread {
            try {
                // Signed-out users send no requests but still see the done state.
                if (Session.loggedIn) {
                    for (cid in item.cardIds) {
                        // Each card waits on its own latch, so submissions run one after another.
                        // Both callbacks release the latch, and await gives up after 10 s, so
                        // three unanswered cards delay the done state by up to 30 s.
                        val latch = CountDownLatch(1)
                        val body = JSONObject().put("card_id", cid).put("slot", item.slot)
                        Api.post("/api/checkins", body, object : Api.Cb {
                            override fun onOk(data: JSONObject) { latch.countDown() }
                            override fun onErr(msg: String, code: Int) { latch.countDown() }
                        })
                        try { latch.await(10, TimeUnit.SECONDS) } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) { }
            // State changes go through the main thread; finish follows 1 200 ms later so the done
            // screen stays visible.
            handler.post {
                doneState.value = true
                handler.postDelayed({ finish() }, 1200)
            }
        }.start()
    }

    private fun onSnooze() {
        if (acted) return
        acted = true
        stopEffects()
        // Schedules the same reminder 10 minutes ahead before closing.
        itemState.value?.let { ReminderScheduler(this).snooze(it, 10) }
        Toast.makeText(this, "好，10分钟后再提醒您", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun onSkip() {
        if (acted) return
        acted = true
        stopEffects()
        finish()
    }

    override fun onDestroy() {
        // Clears the timeout, the pending announcement and any delayed finish so none of them runs
        // after destruction.
        handler.removeCallbacksAndMessages(null)
        stopEffects()
        try { tts?.shutdown() } catch (_: Exception) {}
        tts = null
        super.onDestroy()
    }
}
