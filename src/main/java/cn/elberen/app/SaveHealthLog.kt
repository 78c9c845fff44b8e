/*
 * Builds a JSON body from the form states, posts it to the health-logs endpoint and then updates
 * the states from the result. Success clears the inputs and bumps the tick. Failure keeps the
 * inputs and shows the error in a toast.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun saveHealthLog(
    elderId: String,
    ctx: Context,
    typeState: MutableState<String>,
    v1State: MutableState<String>,
    v2State: MutableState<String>,
    noteState: MutableState<String>,
    savingState: MutableState<Boolean>,
    tickState: MutableIntState
) {
    // The three text fields are trimmed, but type is sent as stored.
    val body = JSONObject().put("elder_id", elderId)
        .put("type", typeState.value)
        .put("value1", v1State.value.trim())
        .put("value2", v2State.value.trim())
        .put("note", noteState.value.trim())
    val r = apiPost("/api/health-logs", body)
    // The saving flag is reset before branching, so it clears on both success and failure; this
    // function never sets it to true.
    savingState.value = false
    if (r.ok) {
        v1State.value = ""; v2State.value = ""; noteState.value = ""
        // Bumping the tick makes the log list reload
        tickState.intValue = tickState.intValue + 1
    } else {
        Toast.makeText(ctx, r.err, Toast.LENGTH_LONG).show()
    }
}
