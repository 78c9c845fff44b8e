/*
 * Wraps the platform SpeechRecognizer for Compose: rememberVoiceInput creates one recognizer when
 * recognition is available, wires its listener, and returns a controller whose toggle starts or
 * stops listening. Starting checks the record-audio permission, requesting it through an
 * activity-result launcher when missing, and stops Tts playback so spoken audio is not captured.
 * The listening state is set on start and cleared on results, errors and stop, and the first
 * non-blank result goes to the latest onText.
 */
package cn.elberen.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Holds the state the UI reads plus the start and stop actions supplied by rememberVoiceInput.
 */
class VoiceInputController(
    val listening: State<Boolean>,
    val availableState: State<Boolean>,
    private val startAction: () -> Unit,
    private val stopAction: () -> Unit
) {
    val available: Boolean
        get() = availableState.value

    fun toggle() {
        if (listening.value) stopAction() else startAction()
    }
}

/** 语音输入：系统语音识别，识别出的文字交给 onText；首次使用时申请录音权限，系统无识别服务时不提供。 */
@Composable
fun rememberVoiceInput(tts: Tts?, onText: (String) -> Unit): VoiceInputController {
    val ctx = LocalContext.current
    // Lets the listener always call the latest onText without re-registering on recomposition.
    val textCb = rememberUpdatedState(onText)
    val listening = remember { mutableStateOf(false) }
    val available = remember { mutableStateOf(SpeechRecognizer.isRecognitionAvailable(ctx)) }
    // Availability is checked once; when it is false the recognizer stays null and start and stop
    // calls on it do nothing.
    val recognizer = remember { if (available.value) SpeechRecognizer.createSpeechRecognizer(ctx) else null }
    // Keyed on the recognizer, so it is destroyed when this composable leaves composition.
    DisposableEffect(recognizer) {
        recognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                listening.value = false
                // Only the top candidate is used, and a blank one is dropped without calling
                // onText.
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    ?.takeIf { it.isNotBlank() }?.let { textCb.value(it) }
            }
            // Every error code simply ends the listening state.
            override fun onError(error: Int) { listening.value = false }
            override fun onEndOfSpeech() {}
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        onDispose { recognizer?.destroy() }
    }
    val start = {
        // 先停掉朗读，免得把读出来的声音也听进去
        tts?.stop()
        listening.value = true
        recognizer?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN"))
        Unit
    }
    // A denial shows a toast and leaves listening unchanged.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else Toast.makeText(ctx, "没有录音权限，用不了语音输入", Toast.LENGTH_SHORT).show()
    }
    // The controller and its lambdas are built once, capturing the first composition's ctx,
    // launcher and start action.
    return remember {
        VoiceInputController(listening, available, {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) start()
            else perm.launch(Manifest.permission.RECORD_AUDIO)
        }, { recognizer?.stopListening(); listening.value = false })
    }
}
