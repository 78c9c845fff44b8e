/*
 * Builds a card request from the trimmed form fields and the checked schedule slots, then posts it
 * to the cards endpoint. On success it invalidates PageCache and records the saved drug name; on
 * failure it shows the error in a toast.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONArray
import org.json.JSONObject

/** 确认保存:把选中的服药时段与表单字段拼成卡片入参调 /api/cards。 */
internal suspend fun confirmMedCardSave(
    slotChecks: SnapshotStateMap<String, Boolean>,
    elderId: String,
    ctx: Context,
    fDrug: MutableState<String>,
    fTrade: MutableState<String>,
    fSpec: MutableState<String>,
    fDose: MutableState<String>,
    fTimes: MutableState<String>,
    timing: MutableState<String>,
    fWarn: MutableState<String>,
    fExpiry: MutableState<String>,
    fRemain: MutableState<String>,
    fCond: MutableState<String>,
    saving: MutableState<Boolean>,
    savedDrugName: MutableState<String?>,
) {
    val slots = JSONArray()
    // Only slots mapped to true are sent, as their key strings; if none are checked, an empty
    // array is sent.
    slotChecks.filterValues { it }.keys.forEach { slots.put(it) }
    val body = JSONObject()
        .put("drug_name", fDrug.value.trim())
        .put("trade_name", fTrade.value.trim())
        .put("spec", fSpec.value.trim())
        .put("dosage_per_time", fDose.value.trim())
        .put("times_per_day", fTimes.value.trim())
        .put("timing", timing.value)
        .put("warning", fWarn.value.trim())
        .put("expiry_date", fExpiry.value.trim())
        .put("remaining_doses", fRemain.value.trim())
        .put("condition", fCond.value.trim())
        .put("schedule_slots", slots)
    // elder_id is added only when the session user's role is family; for any other role or no
    // user, the field is left out.
    if (Session.user?.role == "family") body.put("elder_id", elderId)
    val res = apiPost("/api/cards", body)
    // The saving flag is reset before the result check, so it clears on both outcomes.
    saving.value = false
    if (res.ok) {
        PageCache.invalidate()
        savedDrugName.value = fDrug.value.trim()
    } else {
        Toast.makeText(ctx, res.err, Toast.LENGTH_LONG).show()
    }
}
