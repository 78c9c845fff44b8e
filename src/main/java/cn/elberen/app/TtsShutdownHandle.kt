package cn.elberen.app

import androidx.compose.runtime.DisposableEffectResult

/** Shuts down the TTS engine when the effect leaves composition. */
class TtsShutdownHandle(private val tts: Tts) : DisposableEffectResult {
    override fun dispose() {
        // Compose also calls this when the effect's keys change.
        tts.shutdown()
    }
}
