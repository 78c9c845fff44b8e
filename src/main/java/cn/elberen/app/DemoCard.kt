/*
 * Shows a card only while demo mode is active, letting the user switch perspective or leave the
 * demo. The switch button passes the result of Demo.switchPerspective to onSwitch only when it is
 * non-null, while the exit button calls onExit directly.
 */
package cn.elberen.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.SecondaryButton
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxCard
import cn.elberen.app.ui.YaxColor

/** 演示模式卡片：仅在演示模式开启时显示，可切换视角或退出演示。 */
@Composable
fun DemoCard(ctx: Context, onSwitch: (String) -> Unit, onExit: () -> Unit) {
  // Returning before YaxCard emits nothing, so the card takes no space at all when demo mode is
  // off.
  if (!Demo.active(ctx)) return
  YaxCard {
    T("演示模式", 17.sp, YaxColor.brandDark, true)
    T("这是示例数据，随便点不怕弄坏；数据几小时后自动清除",
      13.sp, YaxColor.ink2)
    // 两个按钮等分宽度 + 14sp 短标签
    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
      Box(Modifier.weight(1f)) {
        SecondaryButton("切换视角", fontSize = 14.sp,
          onClick = { Demo.switchPerspective(ctx)?.let(onSwitch) })
      }
      Spacer(Modifier.width(10.dp))
      Box(Modifier.weight(1f)) { SecondaryButton("退出演示", onExit, fontSize = 14.sp) }
    }
  }
}
