package cn.elberen.app

import androidx.compose.runtime.State

class VoiceInputController(
    val listening: State<Boolean>,
    val availableState: State<Boolean>,
    private val startAction: () -> Unit,
    private val stopAction: () -> Unit
) {
    val available: Boolean
        get() = availableState.value

    /**
     * Starts or stops based on the current listening state; the actions themselves update it.
     */
    fun toggle() {
        if (listening.value) stopAction() else startAction()
    }
}
