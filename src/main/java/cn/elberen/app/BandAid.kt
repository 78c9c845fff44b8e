package cn.elberen.app

import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.ui.unit.Dp
import cn.elberen.app.ui.YaxColor

/** Logo size; breath = hearts float up above the logo. */
data class BandSpec(val width: Dp, val breath: Boolean = false)

/** 品牌标志占位（开屏、登录页）：一条品牌色圆角横条；breath 时上方飘出小心。 */
@Composable
fun BandAid(spec: BandSpec) {
    val rise = if (spec.breath) rememberInfiniteTransition(label = "bandAid")
        .animateFloat(0f, 1f, infiniteRepeatable(tween(3600, easing = LinearEasing)), label = "rise").value else 0f
    Canvas(Modifier.size(spec.width, spec.width * 0.8f)) {
        val w = size.width
        val len = w * 0.78f; val th = w * 0.26f
        drawRoundRect(YaxColor.brand, Offset((w - len) / 2, size.height * 0.62f - th / 2), Size(len, th), CornerRadius(th / 2))
        if (spec.breath) drawSplashHearts(FloatArray(3) { (rise + it / 3f) % 1f })
    }
}
