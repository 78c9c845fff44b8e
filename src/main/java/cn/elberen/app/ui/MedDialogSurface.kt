/*
 * Wraps the dialog body in a surface with 22 dp rounded corners and the card colour, and passes
 * every constructor argument straight to MedDialogBody. The edit and delete flags are shared
 * MutableState, so changes the body makes to them are seen by the holder that created them.
 */
package cn.elberen.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cn.elberen.app.Tts
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MedDialogSurface(private val c: JSONObject, private val canManage: Boolean, private val tts: Tts, private val scope: CoroutineScope, private val onChanged: () -> Unit, private val showEditRemain: androidx.compose.runtime.MutableState<Boolean>, private val showDelete: androidx.compose.runtime.MutableState<Boolean>) { @Composable fun Content() {
    Surface(shape = RoundedCornerShape(22.dp), color = YaxColor.card) {
        MedDialogBody(c, canManage, tts, scope, onChanged, showEditRemain, showDelete)
    }
}
}
