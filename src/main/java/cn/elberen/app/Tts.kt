/*
 * Speaks text by posting it to the server's TTS endpoint and playing the returned audio URL with
 * MediaPlayer, falling back to the platform TextToSpeech engine when the request fails, returns no
 * URL, or playback errors. A sequence counter ties each asynchronous callback to the speak call
 * that started it, so stop and every new speak make older callbacks drop out. The speaking flag is
 * cleared on the completion, error and stop paths. The system engine initializes in the background
 * at construction, and speakSystem waits once if it is still pending.
 */
package cn.elberen.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject
import java.util.Locale

/**
 * 语音播报：优先请求服务端 /api/tts，拿到音频 url 后用 MediaPlayer 播放；
 * 服务端出错、没返回 url 或播放出错时回落系统 TextToSpeech。
 * 播放前检查媒体音量，为 0 时通过 onError 提示用户。
 */
class Tts(ctx: Context) : TextToSpeech.OnInitListener {

    // 用 ApplicationContext，不持有 Activity
    private val appCtx = ctx.applicationContext
    private var sysTts: TextToSpeech? = null
    private var sysReady = false
    /**
     * Set when construction or onInit fails; lets speakSystem tell a dead engine from one that is
     * still initializing.
     */
    private var sysFailed = false
    /**
     * Time of the last user-facing message, used by report to throttle repeats.
     */
    private var lastReport = 0L

    private var player: MediaPlayer? = null
    /**
     * Incremented by every speak and stop; callbacks compare their captured value with it and do
     * nothing once it has moved on.
     */
    var seq = 0L
    val speaking = mutableStateOf(false)

    /** 错误/无声提示的回调，在主线程调用 */
    var onError: ((String) -> Unit)? = null

    init {
        try {
            sysTts = TextToSpeech(appCtx, this)
        } catch (e: Exception) {
            sysFailed = true
        }
    }

    override fun onInit(status: Int) {
        val t = sysTts
        // A non-success status, or an engine whose construction threw, marks the system engine
        // failed for good.
        if (status != TextToSpeech.SUCCESS || t == null) { sysFailed = true; return }
        try {
            t.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            // LANG_MISSING_DATA / LANG_NOT_SUPPORTED 不算就绪：依次试中文、简体中文、系统默认语言
            var langOk = true
            // Trace: if CHINESE returns LANG_MISSING_DATA, SIMPLIFIED_CHINESE is tried; if that is
            // also bad, the default locale is tried, and only its failure marks the engine failed.
            var r = t.setLanguage(Locale.CHINESE)
            if (badLang(r)) {
                r = t.setLanguage(Locale.SIMPLIFIED_CHINESE)
                if (badLang(r)) langOk = false
            }
            if (!langOk) {
                r = t.setLanguage(Locale.getDefault())
                langOk = !badLang(r)
            }
            if (!langOk) { sysFailed = true; return }

            t.setSpeechRate(0.85f)
            t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                // Clears speaking for any utterance id, since only one utterance is queued at a
                // time under QUEUE_FLUSH.
                override fun onDone(id: String?) { speaking.value = false }
                @Deprecated("deprecated")
                override fun onError(id: String?) { speaking.value = false }
            })
            sysReady = true
        } catch (e: Exception) {
            sysFailed = true
        }
    }

    /** 切换：正在播就停，否则播 */
    fun toggle(text: String) {
        if (speaking.value) stop() else speak(text)
    }

    fun speak(fullText: String) {
        // Input is capped at 500 characters; blank text returns before seq or speaking change.
        val text = fullText.take(500)
        if (text.isBlank()) return
        seq++
        val mySeq = seq
        // Halts any current playback; seq was already bumped, so callbacks from the old request
        // are ignored.
        stopInternal()
        speaking.value = true

        Api.post("/api/tts", JSONObject().put("text", text), object : Api.Cb {
            override fun onOk(data: JSONObject) {
                // A response arriving after a newer speak or stop is discarded.
                if (mySeq != seq) return
                val url = data.optString("url")
                // The returned url is relative and is prefixed with a host read from a system
                // property, with a built-in default.
                if (url.isNotBlank()) playUrl(System.getProperty("yax.tts.host", "https://www.app.example") + url, text, mySeq)
                else speakSystem(text, mySeq)          // 后端没返回 url → 直接用系统 TTS
            }
            override fun onErr(msg: String, code: Int) {
                if (mySeq == seq) speakSystem(text, mySeq)
            }
        })
    }

    /** 服务端给的音频 url → MediaPlayer 播；出错时退回系统 TTS */
    private fun playUrl(url: String, text: String, mySeq: Long) {
        try {
            val mp = MediaPlayer()
            // Stored before preparing so stopInternal can release it even while prepareAsync is
            // still running.
            player = mp
            mp.setDataSource(url)
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            mp.setOnPreparedListener { given ->
                if (mySeq != seq) { try { given.release() } catch (e: Exception) {}; return@setOnPreparedListener }
                // 播前检查媒体音量，为 0 时提示用户
                val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) report("媒体音量是 0，请按手机音量键调大")
                try { given.start() } catch (e: Exception) {}
            }
            // Clears the field only if it still points at this player, because a newer speak may
            // already have replaced it.
            mp.setOnCompletionListener { given -> try { given.release() } catch (e: Exception) {}; if (player === given) player = null; if (mySeq == seq) speaking.value = false }
            // 播放出错时用系统 TTS 续播
            mp.setOnErrorListener { given, _, _ -> try { given.release() } catch (e: Exception) {}; if (player === given) player = null; if (mySeq == seq) speakSystem(text, mySeq); true }
            mp.prepareAsync()
        } catch (e: Exception) { speakSystem(text, mySeq) }
    }

    private fun speakSystem(text: String, mySeq: Long) {
        val t = sysTts
        if (sysReady && t != null) {
            try {
                // 播前检查媒体音量，为 0 时提示用户
                val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) report("媒体音量是 0，请按手机音量键调大")
                // 显式指定音量 1.0
                val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f) }
                // QUEUE_FLUSH drops anything still queued; the nanoTime suffix gives each
                // utterance a distinct id.
                t.speak(text, TextToSpeech.QUEUE_FLUSH, params, "yax_${System.nanoTime()}")
            } catch (e: Exception) { speaking.value = false; report("语音播报失败，请再点一次试试") }
        } else if (sysFailed) {
            speaking.value = false
            report("语音暂时不可用，请检查网络后稍后再试")
        } else {
            // 初始化还没完成也没失败 → 延迟 900ms 再试一次
            Handler(Looper.getMainLooper()).postDelayed({
                if (mySeq != seq) return@postDelayed
                if (sysReady) speakSystem(text, mySeq) else { speaking.value = false; report("语音暂时不可用，请稍后再试") }
            }, 900)
        }
    }

    private fun report(msg: String) {
        val now = System.currentTimeMillis()
        // Example: a message 1000 ms after the previous one is dropped, one at 3000 ms is shown;
        // delivery is posted to the main thread.
        if (now - lastReport < 2500) return
        lastReport = now
        Handler(Looper.getMainLooper()).post { onError?.invoke(msg) }
    }

    /**
     * Bumping seq first invalidates any pending server, prepare or retry callback.
     */
    fun stop() { seq++; speaking.value = false; stopInternal() }

    private fun stopInternal() {
        try { player?.stop() } catch (e: Exception) {}
        try { player?.release() } catch (e: Exception) {}
        player = null
        try { sysTts?.stop() } catch (e: Exception) {}
    }

    fun shutdown() {
        stop()
        try { sysTts?.shutdown() } catch (e: Exception) {}
        // With the engine gone and sysFailed still false, a later speakSystem takes the
        // delayed-retry path and then reports it unavailable.
        sysTts = null; sysReady = false
    }

    /**
     * True only for the two codes that mean the language cannot be used.
     */
    private fun badLang(r: Int) = r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED
}
