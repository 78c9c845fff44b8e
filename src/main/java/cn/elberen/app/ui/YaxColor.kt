/*
 * Holds the app's palette as opaque ARGB colours (alpha 0xFF), plus lowerCamel aliases and role
 * names that point to the same values. Theme.kt reads the capitalised names to build the Material
 * scheme, and YaxIcon's default tint is Ink.
 */
package cn.elberen.app.ui

import androidx.compose.ui.graphics.Color

// ── 配色 ──
object YaxColor {
    val Brand = Color(0xFFCD7A41)
    val BrandDark = Color(0xFFA86432)
    val BrandSoft = Color(0xFFD98E5C)
    val Bg = Color(0xFFF7F5F1)
    /**
     * Card is pure white, which makes it lighter than the off-white Bg behind it.
     */
    val Card = Color.White
    val Ink = Color(0xFF1E1B17)
    val Ink2 = Color(0xFF6E675D)
    val Ink3 = Color(0xFFA8A094)
    val Green = Color(0xFF4F9A6C)
    val GreenBg = Color(0xFFEAF3EC)
    val Red = Color(0xFFCE5A50)
    val RedBg = Color(0xFFFBEDEA)
    val Line = Color(0xFFEDE8E0)
    val Cream = Color(0xFFF6EBDD)
    val Gold = Color(0xFFA97F35)
    val GoldBg = Color(0xFFF7EFDC)
    val HeaderStart = Color(0xFFFCF0E2)
    val InputBg = Color(0xFFF4F0EA)
    val TrackBg = Color(0xFFEEE9E0)
    val ChipGrey = Color(0xFFF2EEE7)
    val Done = Color(0xFFBDB5A9)
    val Blue = Color(0xFF3B7DD8)
    val BlueBg = Color(0xFFEAF2FC)

    // Callers' lowerCamel names for the colours above (JVM getters renamed: getInk is taken), and
    // the few roles they add.
    @get:JvmName("ink") val ink = Ink
    @get:JvmName("ink2") val ink2 = Ink2
    @get:JvmName("ink3") val ink3 = Ink3
    @get:JvmName("bg") val bg = Bg
    @get:JvmName("card") val card = Card
    @get:JvmName("line") val line = Line
    @get:JvmName("inputBg") val inputBg = InputBg
    @get:JvmName("brand") val brand = Brand
    @get:JvmName("brandDark") val brandDark = BrandDark
    @get:JvmName("cream") val cream = Cream
    @get:JvmName("chipGrey") val chipGrey = ChipGrey
    @get:JvmName("red") val red = Red
    @get:JvmName("green") val green = Green
    @get:JvmName("greenBg") val greenBg = GreenBg
    @get:JvmName("gold") val gold = Gold
    @get:JvmName("blue") val blue = Blue
    /**
     * These names need no JvmName because their getters, getInk1, getDanger and getSurface, do not
     * clash with any other getter. Each one points to an existing colour rather than adding a new
     * value.
     */
    val ink1 = Ink; val danger = Red; val surface = Card
    /** 时间线里「按需」小徽标：底色与字色 */
    val tagBg = GoldBg; val tagFg = Gold
}
