package cn.elberen.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import cn.elberen.app.apiPatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MedDialogApplyButton(private val scope: CoroutineScope, private val c: JSONObject, private val onChanged: () -> Unit, private val nv: androidx.compose.runtime.MutableState<String>, private val condVal: androidx.compose.runtime.MutableState<String>, private val condInput: androidx.compose.runtime.MutableState<String?>) {
    @Composable fun Content() {
        TextButton({ scope.launch {
            // The trimmed text is sent as the new condition. A blank entry sends an empty string.
            apiPatch("/api/cards/${c.optString("id")}", JSONObject().put("condition", nv.value.trim()))
            // Local state updates without checking the response. Setting condInput to null closes
            // the editor.
            condVal.value = nv.value.trim(); condInput.value = null; onChanged()
        } }) { Text("应用") }
    }
}
