package ua.fenvovan.mp.feature.bible.verselist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle

@Composable
internal fun rememberBibleVerseListBodyTextStyle(
    appearance: BibleVerseListAppearance,
    color: Color,
): TextStyle {
    val density = LocalDensity.current
    // Keyed on the density and font scale values, so a change of screen density or system font
    // size rebuilds the style.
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
    // Unlike the text styles, no color key: only appearance or scaling changes rebuild this span.
    return remember(appearance, density.density, density.fontScale) {
        BibleVerseListTextStyles.verseNumberSpanStyle(appearance, density)
    }
}
