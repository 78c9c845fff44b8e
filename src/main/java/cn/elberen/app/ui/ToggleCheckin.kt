/*
 * Toggles a slot's check-in by building a body from the card and slot, then posting or deleting
 * it; success gives haptic feedback and calls onChanged, and failure shows a short error toast.
 */
package cn.elberen.app.ui

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.elberen.app.apiDel
import cn.elberen.app.apiPost
import org.json.JSONObject

/** 切换某时段已服状态（未服则 POST 打卡，已服则 DELETE 取消）。 */
suspend fun toggleCheckin(
    slotItem: JSONObject, slot: String, takerId: String?, alreadyTaken: Boolean,
    v: View, onChanged: () -> Unit, ctx: Context, pending: MutableState<Boolean>,
) {
    val body = JSONObject().put("card_id", slotItem.optString("card_id")).put("slot", slot)
    // elder_id is sent only when a taker is given; a null takerId leaves it out.
    if (takerId != null) body.put("elder_id", takerId)
    // alreadyTaken=true means the slot is already taken, so DELETE removes the check-in.
    val r = if (!alreadyTaken) apiPost("/api/checkins", body) else apiDel("/api/checkins", body)
    // pending is cleared once the request returns, whatever its outcome.
    pending.value = false
    if (r.ok) { v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK); onChanged() }
    else Toast.makeText(ctx, r.err, Toast.LENGTH_SHORT).show()
}
