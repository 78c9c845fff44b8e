package cn.elberen.app.ui

import androidx.compose.runtime.Composable

internal class MedDialogRemainInput(private val nv: androidx.compose.runtime.MutableState<String>) {
    @Composable fun Content() {
        // The text lives in nv so the save step can read it.
        YaxInput(nv.value, { nv.value = it }, "如：高血压 / 糖尿病（留空清除）")
    }
}
