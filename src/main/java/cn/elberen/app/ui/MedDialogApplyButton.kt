package cn.elberen.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MedDialogApplyButton(private val scope: CoroutineScope, private val c: JSONObject, private val onChanged: () -> Unit, private val draftCondition: androidx.compose.runtime.MutableState<String>, private val savedCondition: androidx.compose.runtime.MutableState<String>, private val editingCondition: androidx.compose.runtime.MutableState<String?>) {
    @Composable fun Content() {
        TextButton({ scope.launch {
            // The trimmed text is sent as the new condition. A blank entry sends an empty string.
            // The local label and the editor change only on success (editingCondition null closes it);
            // on failure the editor stays open with the typed text.
            if (saveMedCard(c.optString("id"), JSONObject().put("condition", draftCondition.value.trim()))) {
                savedCondition.value = draftCondition.value.trim(); editingCondition.value = null; onChanged()
            } else toast("保存失败，请检查网络或连接")
        } }) { Text("应用") }
    }
}
