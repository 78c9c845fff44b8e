/*
 * Maps YaxColor values onto the Material 3 light colour roles and applies them through
 * MaterialTheme. Material components placed inside YaxTheme then read these roles.
 */
package cn.elberen.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles left out, such as onError, keep the lightColorScheme defaults. Most container text colours
 * reuse their accent, for example Green text on GreenBg.
 */
private val Scheme = lightColorScheme(
    primary = YaxColor.Brand,
    onPrimary = Color.White,
    primaryContainer = YaxColor.Cream,
    onPrimaryContainer = YaxColor.BrandDark,
    secondary = YaxColor.Green,
    onSecondary = Color.White,
    secondaryContainer = YaxColor.GreenBg,
    onSecondaryContainer = YaxColor.Green,
    tertiary = YaxColor.Gold,
    onTertiary = Color.White,
    tertiaryContainer = YaxColor.GoldBg,
    onTertiaryContainer = YaxColor.Gold,
    background = YaxColor.Bg,
    onBackground = YaxColor.Ink,
    surface = YaxColor.Card,
    onSurface = YaxColor.Ink,
    surfaceVariant = YaxColor.Cream,
    onSurfaceVariant = YaxColor.Ink2,
    error = YaxColor.Red,
    errorContainer = YaxColor.RedBg,
    outline = YaxColor.Line
)

// ── 主题 ──
@Composable
fun YaxTheme(content: @Composable () -> Unit) {
    // Scheme is a file-level value, so each recomposition passes the same instance.
    MaterialTheme(colorScheme = Scheme, content = content)
}
