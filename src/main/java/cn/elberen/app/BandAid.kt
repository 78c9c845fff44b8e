package cn.elberen.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.Dp
import cn.elberen.app.ui.YaxColor

/** Logo size; breath = the logo gently swells and hearts float up from it. */
data class BandSpec(val width: Dp, val breath: Boolean = false)

/** 品牌标志：斜放的一片创可贴（开屏、登录页）；breath 时轻轻呼吸，飘出小心。 */
@Composable
fun BandAid(spec: BandSpec) {
    val t = rememberInfiniteTransition(label = "bandAid")
    val swell = if (spec.breath) t.animateFloat(1f, 1.05f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "swell").value else 1f
    val rise = if (spec.breath) t.animateFloat(0f, 1f, infiniteRepeatable(tween(3600, easing = LinearEasing)), label = "rise").value else 0f
    Canvas(Modifier.size(spec.width, spec.width * 0.8f)) {
        val w = size.width
        val c = Offset(w / 2, size.height * 0.62f)
        scale(swell, c) {
            rotate(-30f, c) {
                val len = w * 0.78f; val th = w * 0.26f
                val tl = Offset(c.x - len / 2, c.y - th / 2)
                drawRoundRect(Color(0xFFF3D3B0), tl, Size(len, th), CornerRadius(th / 2))
                drawRoundRect(YaxColor.BrandDark, tl, Size(len, th), CornerRadius(th / 2), style = Stroke(w * 0.012f))
                // 中间的药垫和透气小孔
                val pw = w * 0.26f; val ph = th * 0.66f
                drawRoundRect(YaxColor.BrandSoft, Offset(c.x - pw / 2, c.y - ph / 2), Size(pw, ph), CornerRadius(ph * 0.2f))
                for (dx in listOf(-0.3f, 0.3f)) for (end in listOf(-1f, 1f)) for (dy in listOf(-0.22f, 0.22f)) {
                    drawCircle(YaxColor.BrandDark.copy(alpha = 0.35f), w * 0.012f,
                        Offset(c.x + end * (len * 0.34f + dx * len * 0.08f), c.y + dy * th))
                }
            }
        }
        if (spec.breath) drawSplashHearts(FloatArray(3) { (rise + it / 3f) % 1f })
    }
}
