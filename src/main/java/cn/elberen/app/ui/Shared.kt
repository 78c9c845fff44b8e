/*
 * Holds fixed pieces of Compose content as top-level lambdas. They cover an empty state for a day
 * with no medication scheduled, paired action labels such as save or confirm against cancel, and
 * short titles. Because each is a top-level val, its lambda is built once, and every caller gets
 * the same instance. The RowScope and ColumnScope receivers let a lambda be passed where a slot
 * runs inside a row or column, and the plain lambdas fit slots with no receiver.
 */
package cn.elberen.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The hint tells the user that adding a new medicine makes a schedule appear here.
 */
internal val emptyTodayContent: @Composable (ColumnScope.() -> Unit) = {
    EmptyState(
        icon = YaxIcons.pill,
        title = "今天没有安排吃药",
        hint = "录一种新药后，这里会出现吃药安排",
    )
}

/**
 * Affirmative labels pass brandDark and true to T, while their cancel partners pass ink2 and leave
 * out the fourth argument.
 */
internal val diseaseSaveLabel: @Composable (RowScope.() -> Unit) = {
    T("保存", 15.sp, YaxColor.brandDark, true)
}

internal val diseaseCancelLabel: @Composable (RowScope.() -> Unit) = {
    T("取消", 15.sp, YaxColor.ink2)
}

internal val diseaseTitle: @Composable (() -> Unit) = {
    T(
        "疾病标签",
        17.sp,
        YaxColor.ink,
        true,
    )
}

internal val remainSaveLabel: @Composable (RowScope.() -> Unit) = {
    T("保存", 15.sp, YaxColor.brandDark, true)
}

internal val remainCancelLabel: @Composable (RowScope.() -> Unit) = {
    T("取消", 15.sp, YaxColor.ink2)
}

internal val remainTitle: @Composable (() -> Unit) = {
    T(
        "这盒药大约还能吃几次？",
        17.sp,
        YaxColor.ink,
        true,
    )
}

/**
 * Only the delete label uses red, and "think again" is its counterpart.
 */
internal val deleteCardLabel: @Composable (RowScope.() -> Unit) = {
    T("删除", 15.sp, YaxColor.red, true)
}

internal val deleteCardKeepLabel: @Composable (RowScope.() -> Unit) = {
    T("再想想", 15.sp, YaxColor.ink2)
}

internal val deleteCardTitle: @Composable (() -> Unit) = {
    T(
        "删除这张用药卡？",
        17.sp,
        YaxColor.ink,
        true,
    )
}

internal val confirmLabel: @Composable (RowScope.() -> Unit) = {
    T("确定", 15.sp, YaxColor.brandDark, true)
}

internal val confirmCancelLabel: @Composable (RowScope.() -> Unit) = {
    T("取消", 15.sp, YaxColor.ink2)
}

internal val gotItLabel: @Composable (RowScope.() -> Unit) = {
    T("知道了", 15.sp, YaxColor.brandDark, true)
}

internal val praiseSendLabel: @Composable (RowScope.() -> Unit) = { T("送上鼓励", 15.sp, YaxColor.brandDark, true) }

internal val praiseCancelLabel: @Composable (RowScope.() -> Unit) = { T("取消", 15.sp, YaxColor.ink2) }

internal val reminderSaveLabel: @Composable (RowScope.() -> Unit) = {
    T("保存", 15.sp, YaxColor.brandDark, true)
}

internal val reminderCancelLabel: @Composable (RowScope.() -> Unit) = {
    T("取消", 15.sp, YaxColor.ink2)
}

/**
 * This "add a time" label is the only entry that sets its own padding, 14dp horizontal and 8dp
 * vertical, through the modifier.
 */
internal val addTimeLabel: @Composable (() -> Unit) = {
    T(
        "＋ 加一个时间",
        14.sp,
        YaxColor.brandDark,
        true,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

internal val timePickConfirmLabel: @Composable (RowScope.() -> Unit) = {
    T("确定", 15.sp, YaxColor.brandDark, true)
}

internal val timePickCancelLabel: @Composable (RowScope.() -> Unit) = {
    T("取消", 15.sp, YaxColor.ink2)
}

/**
 * The reminder-time title uses 16sp, one step below the 17sp of the other titles.
 */
internal val timePickTitle: @Composable (() -> Unit) = {
    T(
        "选提醒时间",
        16.sp,
        YaxColor.ink,
        true,
    )
}
