package cn.elberen.app.ui

import androidx.compose.runtime.Composable

internal class MedDialogConditionInput(private val draftCondition: androidx.compose.runtime.MutableState<String>) {
    @Composable fun Content() {
        // The text lives in draftCondition so the save step can read it.
        YaxInput(draftCondition.value, { draftCondition.value = it }, "如：高血压 / 糖尿病（留空清除）")
    }
}
