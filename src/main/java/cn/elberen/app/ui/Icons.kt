package cn.elberen.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ── 图标：线性风格，统一 24 视口 ──
// 每条路径只描边（1.8 粗、圆头圆角、黑色），不填充
internal fun lineIcon(vararg d: String): ImageVector {
    // Viewport and default size are both 24, so path coordinates map one-to-one to dp at default
    // size; path strings must stay within 0–24.
    val b = ImageVector.Builder(
        defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f
    )
    // Every string becomes its own path with identical stroke; no arguments gives an empty icon.
    for (s in d) {
        // Black stroke is a placeholder: Icon's tint recolours it. Fill is null, so closed shapes
        // stay hollow.
        b.addPath(
            pathData = addPathNodes(s),
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
    }
    return b.build()
}

// 时段 → 图标：四个时点
val SLOT_ICON: Map<String, ImageVector> by lazy {
    // Unknown slot names return null from this map.
    mapOf(
        "早" to YaxIcons.sunrise,
        "中" to YaxIcons.sun,
        "晚" to YaxIcons.sunset,
        "睡前" to YaxIcons.moon
    )
}

// 通用图标渲染件
@Composable
fun YaxIcon(
    icon: ImageVector,
    size: Dp = 20.dp,
    tint: Color = YaxColor.Ink,
    modifier: Modifier = Modifier
) {
    // Null contentDescription marks the icon decorative for accessibility.
    Icon(icon, null, modifier = modifier.size(size), tint = tint)
}

// 各处用到的线性图标（24 视口，lineIcon 描边）
object YaxIcons {
    private const val RING = "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0z"
    val chat by lazy { lineIcon("M5 4.5h14a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H10l-5 4v-4a2 2 0 0 1-2-2v-8a2 2 0 0 1 2-2z", "M8 10.5h.1M12 10.5h.1M16 10.5h.1") }
    val check by lazy { lineIcon("M5 12.5l4.5 4.5L19 7.5") }
    val checkCircle by lazy { lineIcon(RING, "M8 12.5l2.8 2.8L16.5 9.5") }
    val chevronLeft by lazy { lineIcon("M15 5l-7 7 7 7") }
    val clock by lazy { lineIcon(RING, "M12 7v5l3.5 2") }
    val heartPulse by lazy {
        lineIcon(
            "M12 20s-7.6-4.6-8.8-9.6C2.5 7.3 4.5 4.6 7.4 4.6c2 0 3.4 1.1 4.6 2.8c1.2-1.7 2.6-2.8 4.6-2.8c2.9 0 4.9 2.7 4.2 5.8C19.6 15.4 12 20 12 20z",
            "M5.5 12h3l1.5-2.5 2.5 5 1.5-2.5h4.5"
        )
    }
    val history by lazy { lineIcon("M3.5 12a8.5 8.5 0 1 0 2.5-6", "M6 2.5V6H2.5", "M12 7.5V12l3 2") }
    val info by lazy { lineIcon(RING, "M12 11v5.5", "M12 7.6v.1") }
    val mic by lazy { lineIcon("M9 6a3 3 0 0 1 6 0v5a3 3 0 0 1-6 0z", "M5.5 11a6.5 6.5 0 0 0 13 0", "M12 17.5V21M9 21h6") }
    val moon by lazy { lineIcon("M20 14.5A8.5 8.5 0 1 1 9.5 4a7 7 0 0 0 10.5 10.5z") }
    val pill by lazy { lineIcon("M10.5 4.5a4.95 4.95 0 0 1 7 7l-6 6a4.95 4.95 0 0 1-7-7z", "M7.5 7.5l7 7") }
    val stop by lazy { lineIcon("M8 6h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2z") }
    val sun by lazy {
        lineIcon(
            "M16 12a4 4 0 1 1-8 0a4 4 0 1 1 8 0z",
            "M12 2.5v2M12 19.5v2M2.5 12h2M19.5 12h2M5.3 5.3l1.4 1.4M17.3 17.3l1.4 1.4M5.3 18.7l1.4-1.4M17.3 6.7l1.4-1.4"
        )
    }
    val sunrise by lazy { lineIcon("M3 19h18", "M7 19a5 5 0 0 1 10 0", "M12 3v7M9.5 5.5L12 3l2.5 2.5", "M4 14.5l1.5 1M20 14.5l-1.5 1") }
    val sunset by lazy { lineIcon("M3 19h18", "M7 19a5 5 0 0 1 10 0", "M12 3v7M9.5 7.5L12 10l2.5-2.5", "M4 14.5l1.5 1M20 14.5l-1.5 1") }
    val volume by lazy { lineIcon("M4 9.5h3.5L12 5.5v13l-4.5-4H4z", "M15.5 9a4 4 0 0 1 0 6", "M18 6.5a7.5 7.5 0 0 1 0 11") }
    val user by lazy { lineIcon("M16 8a4 4 0 1 1-8 0a4 4 0 1 1 8 0z", "M4.5 20.5a7.5 7.5 0 0 1 15 0") }
    val users by lazy {
        lineIcon(
            "M13 8a3.5 3.5 0 1 1-7 0a3.5 3.5 0 1 1 7 0z", "M3 20a6.5 6.5 0 0 1 13 0",
            "M15.5 4.8a3.3 3.3 0 0 1 0 6.4", "M18 14a6 6 0 0 1 3.5 6"
        )
    }
}
