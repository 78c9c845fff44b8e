/*
 * Deletes the card, addressed by its id, through the API and then updates the dialog's state.
 */
package cn.elberen.app.ui

import cn.elberen.app.apiDel
import org.json.JSONObject

internal class MedDialogDelete(private val c: JSONObject, private val onChanged: () -> Unit, private val onDismiss: () -> Unit, private val showDelete: androidx.compose.runtime.MutableState<Boolean>) {
    suspend operator fun invoke() {
        val r = apiDel("/api/cards/${c.optString("id")}", null)
        // The delete flag is cleared even when the request fails; onChanged and onDismiss run only
        // when r.ok is true.
        showDelete.value = false
        if (r.ok) { onChanged(); onDismiss() }
    }
}
