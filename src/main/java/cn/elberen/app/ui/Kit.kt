/*
 * Provides the shared Compose pieces the screens are built from: text, cards, inputs, buttons,
 * headers, list rows, status boxes and entry animations. Labels in this file are drawn through T,
 * so its rules for weight and ellipsis set how all of them look. The three public button styles
 * all call one private ButtonBox and differ only in background, text colour and an optional
 * border. pressScale only watches pointer events and consumes none, so it can be stacked with
 * clickable or tap without taking the click. PopIn and EnterAnim each keep a remembered Animatable
 * that a LaunchedEffect keyed on Unit starts once, so they animate only when first composed.
 */
package cn.elberen.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.clickableNoRipple
import kotlinx.coroutines.delay

// ── 通用 UI 件：白色圆角卡片铺在米色底上，字大好认 ──

/** 文字：weight 给了就用它，否则 bold 决定粗细。 */
@Composable
fun T(
    text: String,
    fontSize: TextUnit = 15.sp,
    color: Color = YaxColor.ink,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    center: Boolean = false,
    weight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: TextUnit = TextUnit.Unspecified,
) {
    // An explicit weight wins over bold, and with neither, null keeps the default weight. A null
    // textAlign also keeps the default alignment. Overflow is always Ellipsis, but it only shows
    // once maxLines cuts the text; the default Int.MAX_VALUE never cuts.
    Text(
        text, modifier, color = color, fontSize = fontSize,
        fontWeight = weight ?: if (bold) FontWeight.Bold else null,
        textAlign = if (center) TextAlign.Center else null,
        lineHeight = lineHeight, maxLines = maxLines, overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Built once at top level and shared. PrimaryButton uses it unless greenStyle is set. With no
 * start or end given, linearGradient runs diagonally across whatever bounds it fills.
 */
val brandBrush: Brush = Brush.linearGradient(listOf(YaxColor.BrandSoft, YaxColor.Brand))

/** 无水波纹点击（即 clickableNoRipple）。 */
fun Modifier.tap(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)

/** 按下时轻轻缩小，松手回弹；不吃掉点击。 */
fun Modifier.pressScale(): Modifier = composed {
    // composed gives each element that uses the modifier its own remembered pressed flag, which a
    // plain Modifier factory could not hold.
    var pressed by remember { mutableStateOf(false) }
    // Runs between 1 and 0.96, which is a 4% shrink, on the default spring, so a quick tap still
    // shows a short dip.
    val s by animateFloatAsState(if (pressed) 0.96f else 1f, label = "pressScale")
    // graphicsLayer scales only the drawing, not the layout, so neighbours do not move while the
    // element is pressed. pointerInput(Unit) keeps one gesture loop for the life of the element.
    graphicsLayer { scaleX = s; scaleY = s }.pointerInput(Unit) {
        awaitEachGesture {
            // requireUnconsumed = false lets the press register even when a clickable further in
            // the chain has already consumed the down, as happens in ButtonBox.
            awaitFirstDown(requireUnconsumed = false)
            pressed = true
            // Returns on release or on cancellation. Either way pressed is cleared next, so the
            // scale always springs back to 1.
            waitForUpOrCancellation()
            pressed = false
        }
    }
}

@Composable
fun YaxCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    bottomMargin: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters here. The first padding (16dp on each side, bottomMargin below) comes before
    // the background, so it acts as an outer margin around the white rounded card. The padding
    // after the background is the space inside the card.
    Column(
        modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = bottomMargin)
            .background(YaxColor.card, RoundedCornerShape(20.dp)).padding(padding),
        content = content,
    )
}

@Composable
fun YaxInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    number: Boolean = false,
    password: Boolean = false,
    maxLines: Int = 1,
    center: Boolean = false,
) {
    // Keyboard type is chosen in the order number, then password, then text. Masking depends only
    // on password, so number together with password gives a numeric keyboard and masked text. The
    // field is single-line only when maxLines is 1.
    BasicTextField(
        value, onValueChange,
        Modifier.fillMaxWidth().background(YaxColor.inputBg, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 13.dp),
        textStyle = TextStyle(fontSize = 17.sp, color = YaxColor.ink, textAlign = if (center) TextAlign.Center else TextAlign.Start),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (number) KeyboardType.Number else if (password) KeyboardType.Password else KeyboardType.Text
        ),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = maxLines == 1, maxLines = maxLines,
        cursorBrush = SolidColor(YaxColor.brand),
        decorationBox = { inner ->
            Box {
                // The placeholder is composed before inner() in the same Box, so the typed text
                // draws over it, and it leaves as soon as value is non-empty. fillMaxWidth lets
                // center place it across the whole field instead of inside its own text width.
                if (value.isEmpty()) T(placeholder, 17.sp, YaxColor.ink3, modifier = Modifier.fillMaxWidth(), center = center)
                inner()
            }
        },
    )
}

@Composable
private fun ButtonBox(
    text: String, onClick: () -> Unit, modifier: Modifier, fontSize: TextUnit, enabled: Boolean,
    bg: Brush, fg: Color, border: Color? = null,
) {
    // One shape is used for the clip, the background and the border, so all three share the same
    // 16dp corners.
    val shape = RoundedCornerShape(16.dp)
    // pressScale comes before alpha and clip, so the whole faded, clipped box shrinks as one. When
    // enabled is false the box is drawn at half opacity and clickable ignores taps, yet pressScale
    // still shrinks it on touch. clickable comes after clip, so its ripple stays inside the
    // rounded shape. The inner padding comes last, so the padded area also takes taps. Height is
    // at least 50dp however short the text is.
    Box(
        modifier.fillMaxWidth().heightIn(min = 50.dp).pressScale().alpha(if (enabled) 1f else 0.5f).clip(shape)
            .background(bg, shape)
            .then(if (border != null) Modifier.border(1.5.dp, border, shape) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, fontSize, fg, bold = true, center = true) }
}

/** 主按钮：品牌色渐变；greenStyle 为绿色（「我吃了」）。 */
@Composable
fun PrimaryButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, fontSize: TextUnit = 18.sp,
    enabled: Boolean = true, greenStyle: Boolean = false,
) = ButtonBox(text, onClick, modifier, fontSize, enabled, if (greenStyle) SolidColor(YaxColor.green) else brandBrush, Color.White)

/**
 * Cream fill with dark brand text and no border. It can be disabled like the primary button.
 */
@Composable
fun SecondaryButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, fontSize: TextUnit = 16.sp, enabled: Boolean = true,
) = ButtonBox(text, onClick, modifier, fontSize, enabled, SolidColor(YaxColor.cream), YaxColor.brandDark)

/**
 * Always enabled, because it passes true. The fill is transparent with a line-coloured 1.5dp
 * border, and color sets only the text.
 */
@Composable
fun GhostButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, fontSize: TextUnit = 15.sp,
    color: Color = YaxColor.brandDark,
) = ButtonBox(text, onClick, modifier, fontSize, true, SolidColor(Color.Transparent), color, YaxColor.line)

/** 带小标题的一组输入。 */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The 14dp bottom gap separates one section from the next, and the title sits 6dp above its
    // content.
    Column(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        T(title, 15.sp, YaxColor.ink2, bold = true, modifier = Modifier.padding(bottom = 6.dp))
        content()
    }
}

/**
 * Large bold heading with 10dp below it, used above a group of content.
 */
@Composable
fun SectionTitle(text: String) = T(text, 18.sp, YaxColor.ink, bold = true, modifier = Modifier.padding(bottom = 10.dp))

/**
 * Smaller label with 12dp above and 6dp below, so stacked fields keep an even rhythm.
 */
@Composable
fun FieldLabel(label: String) = T(label, 15.sp, YaxColor.ink2, bold = true, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))

/** 页头：暖色渐变底，大标题 + 一句说明；给了 onBack 就有返回箭头。 */
@Composable
fun HomeHeader(title: String, sub: String, onBack: (() -> Unit)? = null) {
    // The vertical gradient ends in the page background colour, so the header fades into the page
    // below it.
    Column(
        Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(YaxColor.HeaderStart, YaxColor.bg)))
            .padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The chevron and the word share one tap target that calls onBack, with 10dp before
            // the title. Without onBack the title starts at the left edge.
            if (onBack != null) {
                Row(Modifier.padding(end = 10.dp).tap(onBack), verticalAlignment = Alignment.CenterVertically) {
                    YaxIcon(YaxIcons.chevronLeft, 20.dp, YaxColor.ink2); T("返回", 15.sp, YaxColor.ink2)
                }
            }
            T(title, 24.sp, YaxColor.ink, bold = true)
        }
        T(sub, 14.sp, YaxColor.ink2, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
fun ChipBtn(text: String, onClick: () -> Unit, modifier: Modifier?, selected: Boolean) {
    // A null modifier is treated as an empty Modifier. The 999dp radius is capped at half the
    // height, so any chip is a full pill. When selected, the chip has a brand-colour fill with
    // white bold text; otherwise grey with normal text.
    Box(
        (modifier ?: Modifier).clip(RoundedCornerShape(999.dp))
            .background(if (selected) YaxColor.brand else YaxColor.chipGrey)
            .tap(onClick).padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, 15.sp, if (selected) Color.White else YaxColor.ink2, bold = selected, center = true) }
}

/** 列表一行：圆底图标、标题、小字说明，可带右箭头与下分隔线。 */
@Composable
fun ListRow(
    icon: ImageVector, title: String, sub: String, chevron: Boolean = true, divider: Boolean = true,
    onClick: () -> Unit,
) {
    // tap is applied before the vertical padding, so the padding above and below also responds to
    // taps.
    Row(Modifier.fillMaxWidth().tap(onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).background(YaxColor.cream, CircleShape), contentAlignment = Alignment.Center) {
            YaxIcon(icon, 22.dp, YaxColor.brandDark)
        }
        // weight(1f) gives the text column all the width left over, which keeps the chevron at the
        // right edge. Long titles wrap instead of pushing it off.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            T(title, 17.sp, YaxColor.ink, bold = true)
            T(sub, 13.sp, YaxColor.ink3)
        }
        if (chevron) T("›", 24.sp, YaxColor.ink3)
    }
    // The 52dp indent is the 40dp icon circle plus the text column's 12dp start padding, so the
    // divider begins under the title and not under the icon.
    if (divider) YaxDivider(Modifier.padding(start = 52.dp))
}

@Composable
fun StatCell(value: String, label: String, color: Color, modifier: Modifier = Modifier) {
    // Value over label, both centred. The caller's modifier, often a weight in a Row, sets the
    // width of the cell.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        T(value, 22.sp, color, bold = true, center = true)
        T(label, 12.sp, YaxColor.ink3, center = true, modifier = Modifier.padding(top = 2.dp))
    }
}

@Composable
fun YaxDivider(modifier: Modifier = Modifier) = HorizontalDivider(modifier, 1.dp, YaxColor.line)

@Composable
fun EmptyState(icon: ImageVector, title: String, hint: String) {
    // Stacks a 64dp cream circle with the icon, a bold title and a grey hint, all centred, with
    // 24dp above and below.
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp).background(YaxColor.cream, CircleShape), contentAlignment = Alignment.Center) {
            YaxIcon(icon, 30.dp, YaxColor.brand)
        }
        T(title, 17.sp, YaxColor.ink, bold = true, center = true, modifier = Modifier.padding(top = 12.dp))
        T(hint, 14.sp, YaxColor.ink3, center = true, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
fun LoadingBox() {
    // The 40dp padding gives the box height while content loads, so the layout does not collapse
    // to the spinner's 32dp.
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(32.dp), color = YaxColor.brand)
    }
}

@Composable
fun ErrorBox(msg: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        T(msg, 16.sp, YaxColor.red, center = true)
        Spacer(Modifier.size(12.dp))
        // width(140.dp) is set before ButtonBox adds fillMaxWidth, so the button stays 140dp wide.
        SecondaryButton("重试", onRetry, Modifier.width(140.dp))
    }
}

/** 首次出现时从小弹大。 */
@Composable
fun PopIn(content: @Composable () -> Unit) {
    // remember keeps the Animatable across recompositions, so once it reaches 1 it stays there and
    // the pop does not replay.
    val a = remember { Animatable(0f) }
    // The medium-bouncy spring overshoots past 1 before settling, which gives the pop.
    LaunchedEffect(Unit) { a.animateTo(1f, spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessLow)) }
    // Scale is 0.6 + 0.4a, so a at 0.5 gives 0.8, and during overshoot the scale briefly goes
    // above 1. Alpha is clamped into 0..1 because the overshoot would push it out of range.
    // Reading a.value inside the layer block only redraws each frame; it does not recompose
    // content.
    Box(Modifier.graphicsLayer { val s = 0.6f + 0.4f * a.value; scaleX = s; scaleY = s; alpha = a.value.coerceIn(0f, 1f) }) { content() }
}

/** 列表第 i 项依次淡入上浮。 */
@Composable
fun EnterAnim(i: Int, content: @Composable () -> Unit) {
    val a = remember { Animatable(0f) }
    // The delay is capped at index 8, so item 3 waits 135ms and items from 8 on wait at most 360ms
    // before a 280ms fade. A negative index gives a delay of zero or less, which returns at once.
    LaunchedEffect(Unit) { delay(i.coerceAtMost(8) * 45L); a.animateTo(1f, tween(280)) }
    // translationY is in pixels: the item starts 40px lower and rises as alpha goes from 0 to 1.
    Box(Modifier.graphicsLayer { alpha = a.value; translationY = (1f - a.value) * 40f }) { content() }
}
