/*
 * Renders an answer bubble's text, sized larger in elder mode, followed by a tappable row that
 * starts or stops speech of that same text through the shared Tts.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxIcon
import cn.elberen.app.ui.YaxIcons

// ══════════════════════ 语音条（"读给我听"）════════════════════
@Composable internal fun ColumnScope.AskMessageContent(m: ChatMsg, isElder: Boolean, tts: Tts) {
    T(m.a, fontSize = (if (isElder) 18.sp else 16.sp), color = YaxColor.ink)
    Row(
        Modifier.padding(top = 8.dp).clickableNoRipple { tts.toggle(m.a) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and label both read tts.speaking, a single flag on the shared Tts, so every bubble
        // shows the stop state while any speech plays.
        YaxIcon(if (tts.speaking.value) YaxIcons.stop else YaxIcons.volume, 15.dp, YaxColor.brandDark)
        T(if (tts.speaking.value) "停止" else "读给我听", 13.sp, color = YaxColor.brandDark,
            modifier = Modifier.padding(start = 5.dp), bold = true)
    }
}
