/*
 * Posts a nudge to the given user and clears the busy flag whatever the outcome, then shows a
 * short toast: a confirmation naming the user on success, otherwise r.err.
 */
package cn.elberen.app.ui

import android.content.Context
import android.widget.Toast
import cn.elberen.app.apiPost
import org.json.JSONObject

internal class NudgeChipRemind(private val toUserId: String, private val ctx: Context, private val name: String, private val busy: androidx.compose.runtime.MutableState<Boolean>) {
    suspend operator fun invoke() {
        val r = apiPost("/api/nudge", JSONObject().put("to_user_id", toUserId))
        busy.value = false
        Toast.makeText(ctx, if (r.ok) "已提醒 $name 记得吃药" else r.err, Toast.LENGTH_SHORT).show()
    }
}
