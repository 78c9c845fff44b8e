package cn.elberen.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MedDialogApplyButton(private val scope: CoroutineScope, private val c: JSONObject, private val onChanged: () -> Unit, private val nv: androidx.compose.runtime.MutableState<String>, private val condVal: androidx.compose.runtime.MutableState<String>, private val condInput: androidx.compose.runtime.MutableState<String?>) {
    @Composable fun Content() {
        TextButton({ scope.launch {
            // The trimmed text is sent as the new condition. A blank entry sends an empty string.
            // The local label and the editor change only on success (condInput null closes it);
            // on failure the editor stays open with the typed text.
            if (saveMedCard(c.optString("id"), JSONObject().put("condition", nv.value.trim()))) {
                condVal.value = nv.value.trim(); condInput.value = null; onChanged()
            } else toast("保存失败，请检查网络或连接")
        } }) { Text("应用") }
    }
}
