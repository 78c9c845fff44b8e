/*
 * Sends the trimmed remaining-dose text to the card as a PATCH, then clears the edit flag; only on
 * success does it refresh and dismiss.
 */
package cn.elberen.app.ui

import cn.elberen.app.apiPatch
import org.json.JSONObject

internal class MedDialogRemainSave(private val c: JSONObject, private val onChanged: () -> Unit, private val onDismiss: () -> Unit, private val remainText: androidx.compose.runtime.MutableState<String>, private val showEditRemain: androidx.compose.runtime.MutableState<Boolean>) {
    suspend operator fun invoke() {
        // The value is put as a string, not parsed as a number, so a blank entry sends an empty
        // string.
        val r = apiPatch("/api/cards/${c.optString("id")}", JSONObject().put("remaining_doses", remainText.value.trim()))
        showEditRemain.value = false
        if (r.ok) { onChanged(); onDismiss() }
    }
}
