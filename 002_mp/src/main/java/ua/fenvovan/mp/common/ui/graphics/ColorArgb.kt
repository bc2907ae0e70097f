package ua.fenvovan.mp.common.ui.graphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Reads the low 32 bits as 0xAARRGGBB.
 */
fun Long.toComposeColorFromArgb(): Color = Color((this and 0xFFFFFFFFL).toInt())

fun Int.toComposeColorFromArgb(): Color = Color(this)

@JvmName("toComposeColorFromArgbPlain")
fun toComposeColorFromArgb(argb: Long): Color = argb.toComposeColorFromArgb()

@JvmName("toComposeColorFromArgbPlain")
fun toComposeColorFromArgb(argb: Int): Color = argb.toComposeColorFromArgb()

fun Color.Companion.fromArgb(argb: Long): Color = argb.toComposeColorFromArgb()

/**
 * WCAG contrast ratio, from 1 (same luminance) to 21 (black on white). Alpha is ignored.
 */
fun Color.contrastRatioAgainst(other: Color): Float {
    val first = luminance()
    val second = other.luminance()
    val lighter = maxOf(first, second)
    val darker = minOf(first, second)
    return (lighter + 0.05f) / (darker + 0.05f)
}

/**
 * Keeps the color while it reaches the WCAG AA ratio of 4.5 on [background]; otherwise black or
 * white, whichever contrasts more, with the color's alpha.
 */
fun Color.ensureReadableOn(background: Color): Color {
    if (contrastRatioAgainst(background) >= MinReadableContrast) return this
    val ink = if (Color.Black.contrastRatioAgainst(background) >= Color.White.contrastRatioAgainst(background)) {
        Color.Black
    } else {
        Color.White
    }
    return ink.copy(alpha = alpha)
}

@JvmName("ensureReadableOnPlain")
fun ensureReadableOn(color: Color, background: Color): Color = color.ensureReadableOn(background)

private const val MinReadableContrast = 4.5f
