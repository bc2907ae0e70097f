/*
 * Derives Compose text and span styles for the verse list from a BibleVerseListAppearance and the
 * screen Density. Body text uses the appearance's verse style at its scaled size, and the position
 * style is that body style made bold. Verse numbers are bold and shrunk by a fixed ratio, while
 * explanations take a relative em size with optional italic and bold. The composable helpers cache
 * these results per appearance, color and density.
 */
package ua.fenvovan.mp.feature.bible.verselist

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.common.ui.style.toComposeTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity

object BibleVerseListTextStyles {
    /**
     * Verse numbers are drawn at this fraction of the scaled body size, e.g. an 18 dp body gives
     * 14.94 dp numbers.
     */
    const val VerseNumberSizeRatio = 0.83f

    fun bodyTextStyle(
        appearance: BibleVerseListAppearance,
        color: Color,
        density: Density
    ): TextStyle = appearance.verseTextStyle
        .copy(
            textSizeDp = appearance.scaledTextSizeDp
        )
        .toComposeTextStyle(color, density)

    /**
     * Starts from the body style so size and color match, then forces only a bold weight.
     */
    fun positionTextStyle(
        appearance: BibleVerseListAppearance,
        color: Color,
        density: Density
    ): TextStyle = bodyTextStyle(appearance = appearance, color = color, density = density)
        .copy(
            fontWeight = FontWeight.Bold
        )

    fun verseNumberFontSize(
        appearance: BibleVerseListAppearance,
        density: Density
    ): TextUnit = styleFontSize(density, appearance.scaledTextSizeDp * VerseNumberSizeRatio)

    /**
     * The size is in em, so it scales with the surrounding text; when explanationTextStyle is
     * null, or its italic or bold flag is false, that field stays null and the inherited style
     * applies.
     */
    fun explanationSpanStyle(
        appearance: BibleVerseListAppearance,
        color: Color
    ): SpanStyle = SpanStyle(
        color = color,
        fontSize = appearance.explanationSizeRatio.em,
        fontStyle = appearance.explanationTextStyle?.let { explanationTextStyle -> FontStyle.Italic.takeIf { explanationTextStyle.italic } },
        fontWeight = appearance.explanationTextStyle?.let { explanationTextStyle -> FontWeight.Bold.takeIf { explanationTextStyle.bold } }
    )

    fun verseNumberSpanStyle(
        appearance: BibleVerseListAppearance,
        density: Density
    ): SpanStyle = SpanStyle(
        fontSize = verseNumberFontSize(appearance = appearance, density = density),
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun rememberBibleVerseListBodyTextStyle(
    appearance: BibleVerseListAppearance,
    color: Color,
): TextStyle {
    val density = LocalDensity.current
    // Keying on density and fontScale means a font-scale change rebuilds the style even when
    // appearance and color are unchanged.
    return remember(appearance, color, density.density, density.fontScale) {
        BibleVerseListTextStyles.bodyTextStyle(appearance, color, density)
    }
}

@Composable
internal fun rememberBibleVerseListPositionTextStyle(
    appearance: BibleVerseListAppearance,
    color: Color,
): TextStyle {
    val density = LocalDensity.current
    return remember(appearance, color, density.density, density.fontScale) {
        BibleVerseListTextStyles.positionTextStyle(appearance, color, density)
    }
}

@Composable
internal fun rememberBibleVerseNumberSpanStyle(
    appearance: BibleVerseListAppearance,
): SpanStyle {
    val density = LocalDensity.current
    return remember(appearance, density.density, density.fontScale) {
        BibleVerseListTextStyles.verseNumberSpanStyle(appearance, density)
    }
}
