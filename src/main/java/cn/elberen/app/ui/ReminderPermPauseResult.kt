/*
 * Gives a resume/pause lifecycle effect a result whose pause-or-dispose step does nothing when the
 * lifecycle pauses or the effect leaves.
 */
package cn.elberen.app.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class ReminderPermPauseResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    // 暂停或销毁时无需处理
    override fun runPauseOrOnDisposeEffect() {}
}
