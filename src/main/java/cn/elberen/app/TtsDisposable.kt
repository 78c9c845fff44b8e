/*
 * Implements the DisposableEffect cleanup hook by shutting down tts.
 */
package cn.elberen.app

import androidx.compose.runtime.DisposableEffectResult

// 离开页面时关闭 TTS。
class TtsDisposable(private val tts: Tts) : DisposableEffectResult {
    override fun dispose() {
        tts.shutdown()
    }
}
