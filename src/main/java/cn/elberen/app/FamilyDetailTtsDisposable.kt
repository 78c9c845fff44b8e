/*
 * Shuts down the given Tts when its Compose disposable effect is disposed.
 */
package cn.elberen.app

import androidx.compose.runtime.DisposableEffectResult

internal class FamilyDetailTtsDisposable(private val tts: Tts) : DisposableEffectResult {
    override fun dispose() {
        tts.shutdown()
    }
}
