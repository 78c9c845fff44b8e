/*
 * Gathers fixed composable content as vals on one object. Most entries pass a literal string, a sp
 * size, a YaxColor and sometimes a trailing true to T, and the rest are 12 dp vertical Spacers.
 * The receiver type decides where an entry can be used: RowScope entries can only run with a
 * RowScope receiver, and the others can run anywhere. No entry takes parameters or reads state, so
 * each one shows the same content on every recomposition.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/**
 * Composable lambda 单例，重组时复用同一实例，不必每次重新分配 lambda。
 */
internal object FamilyScreensLambdas {
    /**
     * Has the same string, size, colour and flag as lambda-5, but it is a separate val, so editing
     * one leaves the other unchanged.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        T("删除", 15.sp, YaxColor.red, true)
    }
    /**
     * Has no receiver, while lambda-6 passes the same text and style with a RowScope receiver, so
     * the two cannot stand in for each other.
     */
    internal val `lambda-2`: @Composable () -> Unit = {
        T("算了", 15.sp, YaxColor.ink2)
    }
    internal val `lambda-3`: @Composable () -> Unit = {
        T("删除这条用药？", 17.sp, YaxColor.ink, true)
    }
    /**
     * 12 dp gap in a Column. lambda-26 and fieldGap are the same gap typed for RowScope and for
     * no receiver.
     */
    internal val columnGap: @Composable ColumnScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        T("删除", 15.sp, YaxColor.red, true)
    }
    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        T("算了", 15.sp, YaxColor.ink2)
    }
    /**
     * Passes the same arguments to T as the top-level recordDeleteTitle, but as its own instance.
     */
    internal val `lambda-7`: @Composable () -> Unit = {
        T("删除这条记录？", 17.sp, YaxColor.ink, true)
    }
    /**
     * Identical to lambda-23.
     */
    internal val `lambda-8`: @Composable RowScope.() -> Unit = {
        T("成功", 15.sp, YaxColor.ink, true)
    }
    /**
     * Has the same receiver and arguments as the top-level skipMedsLabel.
     */
    internal val `lambda-9`: @Composable RowScope.() -> Unit = {
        T("不用了", 15.sp, YaxColor.ink2)
    }
    internal val `lambda-10`: @Composable () -> Unit = {
        T("这条不用了？", 17.sp, YaxColor.ink, true)
    }
    /**
     * lambda-14 and lambda-18 repeat these arguments exactly, and lambda-12 and lambda-15 pair up
     * the same way.
     */
    internal val `lambda-11`: @Composable RowScope.() -> Unit = {
        T("保存", 15.sp, YaxColor.ink, true)
    }
    internal val `lambda-12`: @Composable RowScope.() -> Unit = {
        T("取消", 15.sp, YaxColor.ink2)
    }
    /**
     * Unlike the other 17.sp entries, it uses YaxColor.ink2 and passes no trailing true.
     */
    internal val `lambda-13`: @Composable () -> Unit = {
        T("设置", 17.sp, YaxColor.ink2)
    }
    internal val `lambda-14`: @Composable RowScope.() -> Unit = {
        T("保存", 15.sp, YaxColor.ink, true)
    }
    internal val `lambda-15`: @Composable RowScope.() -> Unit = {
        T("取消", 15.sp, YaxColor.ink2)
    }
    internal val `lambda-16`: @Composable () -> Unit = {
        T("设置经期提醒", 17.sp, YaxColor.ink, true)
    }
    internal val `lambda-17`: @Composable () -> Unit = {
        T("设置生日", 17.sp, YaxColor.ink, true)
    }
    internal val `lambda-18`: @Composable RowScope.() -> Unit = {
        T("保存", 15.sp, YaxColor.ink, true)
    }
    internal val `lambda-19`: @Composable () -> Unit = {
        T("暂不提供手机号", 15.sp, YaxColor.ink2)
    }
    /**
     * The only entry at 14.sp.
     */
    internal val `lambda-20`: @Composable RowScope.() -> Unit = {
        T("关怀状态变更", 14.sp, YaxColor.ink, true)
    }
    internal val `lambda-21`: @Composable () -> Unit = {
        T("确定要变更关怀状态吗？", 17.sp, YaxColor.ink, true)
    }
    internal val `lambda-22`: @Composable () -> Unit = {
        T("关怀状态已更新", 15.sp, YaxColor.ink)
    }
    internal val `lambda-23`: @Composable RowScope.() -> Unit = {
        T("成功", 15.sp, YaxColor.ink, true)
    }
    internal val `lambda-24`: @Composable () -> Unit = {
        T("解绑成功", 15.sp, YaxColor.ink)
    }
    /**
     * Uses YaxColor.red at 15.sp without the trailing true, unlike the red entries lambda-1 and
     * lambda-5.
     */
    internal val eldersLoadFailedText: @Composable () -> Unit = {
        T("获取家人列表失败", 15.sp, YaxColor.red)
    }
    internal val `lambda-26`: @Composable RowScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
    internal val fieldGap: @Composable () -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
    internal val `lambda-28`: @Composable RowScope.() -> Unit = {
        T("发请求", 15.sp, YaxColor.ink2)
    }
    /**
     * The only RowScope entry at 17.sp with the trailing true; every other entry of that size has
     * no receiver.
     */
    internal val `lambda-29`: @Composable RowScope.() -> Unit = {
        T("加入你的家庭", 17.sp, YaxColor.ink, true)
    }
    internal val `lambda-30`: @Composable RowScope.() -> Unit = {
        T("发送邀请", 15.sp, YaxColor.ink2)
    }
    internal val `lambda-31`: @Composable () -> Unit = {
        T("粘贴口令或扫码加入家庭", 17.sp, YaxColor.ink, true)
    }
}
