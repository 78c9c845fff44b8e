/*
 * Renders a full-screen alarm for one ReminderItem on an orange vertical gradient, choosing
 * between two layouts with the recorded flag. When recorded is true, only a confirmation message
 * is drawn. Otherwise it shows the current time, the slot icon, a prompt naming the item and slot,
 * a white card listing the drugs, and three actions wired to onTaken, onSnooze and onSkip. The
 * screen keeps no state of its own, so the caller must pass recorded = true to switch to the
 * confirmation view.
 */
package cn.elberen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxIcons
import cn.elberen.app.ui.PopIn
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.SLOT_ICON
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxIcon
import cn.elberen.app.ui.pressScale
import cn.elberen.app.ui.tap

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun AlarmScreen(
    item: ReminderItem,
    recorded: Boolean,
    onTaken: () -> Unit,
    onSnooze: () -> Unit,
    onSkip: () -> Unit
) {
    // Formatted from the device clock on each composition, so the shown time only changes when
    // this screen recomposes; HH gives a 24-hour value such as 07:05.
    val now = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date())
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFD98A50), Color(0xFFC8763E), Color(0xFFA85F2C))
                )
            )
    ) {
        // The confirmation branch replaces the whole reminder layout rather than overlaying it.
        if (recorded) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PopIn { }
                T("已记录，真棒！", 26.sp, Color.White, modifier = Modifier.padding(top = 14.dp), weight = FontWeight.Bold)
            }
            // Leaves the Box content lambda early, so the reminder Column below is never composed
            // in the recorded state.
            return@Box
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(30.dp))
            PopIn {
                // The icon is looked up by the slot string; a slot with no entry in SLOT_ICON
                // falls back to the clock icon.
                YaxIcon(SLOT_ICON[item.slot] ?: YaxIcons.clock, size = 64.dp, tint = Color.White)
            }
            T(now, 54.sp, Color.White, modifier = Modifier.padding(top = 6.dp), weight = FontWeight.Bold)
            T("${item.name}，该吃${item.slot}的药啦", 22.sp, Color.White, modifier = Modifier.padding(top = 4.dp), weight = FontWeight.SemiBold)

            // 药品卡
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                shape = RoundedCornerShape(24.dp),
                color = Color.White
            ) {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 16.dp)) {
                    T("本次要服", 13.sp, YaxColor.ink2, weight = FontWeight.SemiBold)
                    // An empty drug list shows this fallback line instead, and the forEach below
                    // then adds no rows.
                    if (item.drugs.isEmpty()) {
                        T("打开药安心查看今天的安排", 17.sp, YaxColor.ink, modifier = Modifier.padding(top = 8.dp), weight = FontWeight.SemiBold)
                    }
                    // One row per drug string, each led by an 8dp brand-coloured dot.
                    item.drugs.forEach { d ->
                        Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(8.dp).background(YaxColor.brand, CircleShape))
                            T(d, 18.sp, YaxColor.ink, modifier = Modifier.padding(start = 10.dp), weight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            // The weighted spacer absorbs all leftover height, which pins the three actions to the
            // bottom however few drugs are listed.
            Spacer(Modifier.weight(1f))
            PrimaryButton("我吃了", onTaken, fontSize = 21.sp, greenStyle = true)
            Spacer(Modifier.height(12.dp))
            // This screen only calls onSnooze. The ten-minute delay named in the label is not
            // applied here.
            Surface(
                onClick = onSnooze,
                modifier = Modifier.fillMaxWidth().pressScale(),
                shape = RoundedCornerShape(16.dp),
                color = Color(0x33FFFFFF)
            ) { T("10分钟后再提醒", 18.sp, Color.White, center = true, modifier = Modifier.padding(vertical = 16.dp), weight = FontWeight.SemiBold) }
            // The skip action is plain text made clickable through tap, so it has less visual
            // weight than the two buttons above it.
            T(
                "这次先跳过",
                14.sp,
                Color(0xCCFFFFFF),
                center = true,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).tap(onSkip)
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
