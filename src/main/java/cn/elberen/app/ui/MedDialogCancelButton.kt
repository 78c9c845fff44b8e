/*
 * Renders a cancel button that closes the condition editor by setting the shared editing state to
 * null.
 */
package cn.elberen.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class MedDialogCancelButton(private val editingCondition: androidx.compose.runtime.MutableState<String?>) {
    @Composable fun Content() {
        TextButton({ editingCondition.value = null }) { Text("取消") }
    }
}
