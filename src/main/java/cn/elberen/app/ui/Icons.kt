/*
 * Builds outline-only vector icons and gives them to Compose UI. lineIcon turns each path string
 * into a black stroked path on a 24×24 viewport. YaxIcons builds each icon lazily on first access,
 * from one of five shared shape paths or one inline path. SLOT_ICON maps time-slot labels to four
 * of those icons, and YaxIcon draws any icon at a given size and tint.
 */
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
    // The viewport equals the default size, so at 24 dp one path unit is one dp, and path
    // coordinates should stay within 0 to 24.
    val b = ImageVector.Builder(
        defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f
    )
    // Each string becomes its own path in the same image; if no strings are passed, the vector is
    // empty.
    for (s in d) {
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
    // Keys are the slot labels as plain strings, so a label outside these four gets null from a
    // lookup.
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
    // contentDescription is null, so the icon carries no accessibility label; the size is applied
    // after the caller's modifier.
    Icon(icon, null, modifier = modifier.size(size), tint = tint)
}

// 各处用到的图标：缺图占位，每个一条几何路径（圆、方、三角、菱形、横条）；并排出现的互不相同
object YaxIcons {
    /**
     * Draws two half-circle arcs of radius 8, from (12,4) down to (12,20) and back, giving a full
     * circle centred at (12,12).
     */
    private const val CIRCLE = "M12 4a8 8 0 1 1 0 16a8 8 0 1 1 0-16z"
    private const val SQUARE = "M5 5h14v14H5z"
    private const val TRIANGLE = "M12 4l8 15H4z"
    private const val DIAMOND = "M12 3l9 9-9 9-9-9z"
    private const val BAR = "M4 9.5h16v5H4z"
    /**
     * Icons built from the same constant draw identical shapes, for example chat, clock, stop and
     * user are all SQUARE.
     */
    val chat by lazy { lineIcon(SQUARE) }
    val check by lazy { lineIcon(BAR) }
    val checkCircle by lazy { lineIcon(CIRCLE) }
    /**
     * A left-pointing triangle with a vertical edge from (16,4) to (16,20) and a tip at (6,12).
     */
    val chevronLeft by lazy { lineIcon("M16 4v16L6 12z") }
    val clock by lazy { lineIcon(SQUARE) }
    val heartPulse by lazy { lineIcon(DIAMOND) }
    val history by lazy { lineIcon(TRIANGLE) }
    val info by lazy { lineIcon(CIRCLE) }
    val mic by lazy { lineIcon(DIAMOND) }
    val moon by lazy { lineIcon(BAR) }
    val pill by lazy { lineIcon(BAR) }
    val stop by lazy { lineIcon(SQUARE) }
    val sun by lazy { lineIcon(CIRCLE) }
    val sunrise by lazy { lineIcon(TRIANGLE) }
    val sunset by lazy { lineIcon(DIAMOND) }
    val volume by lazy { lineIcon(TRIANGLE) }
    val user by lazy { lineIcon(SQUARE) }
    val users by lazy { lineIcon(DIAMOND) }
}
