/*
 * Builds Compose text styles for style text and search fields. A style text style becomes a
 * TextStyle whose dp size is converted to sp. Search fields use the theme's bodyMedium in the
 * interface foreground color, and the Bible module list search swaps in the verse font when it
 * resolves. A compact field height is then derived from the field's text style plus its vertical
 * padding.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import ua.fenvovan.mp.domain.style.StyleTextStyle
import kotlin.math.ceil
import kotlin.math.max

/**
 * Converts a style text style to a Compose text style.
 * The text size is given in dp and converted to sp with the given density.
 */
fun StyleTextStyle.toComposeTextStyle(color: Color, density: Density): TextStyle = TextStyle(
    color = color,
    fontSize = density.styleFontSize(textSizeDp),
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
    fontFamily = composeFontFamilyForName(fontName),
    textDecoration = if (underline) TextDecoration.Underline else null,
)

/**
 * Only these three exact lowercase names map to generic families. Any other name gives null,
 * leaving the choice of default to the caller.
 */
fun fontFamilyForStyleFontName(fontName: String): FontFamily? = when (fontName) {
    "sans" -> FontFamily.SansSerif
    "serif" -> FontFamily.Serif
    "monospace" -> FontFamily.Monospace
    else -> null
}

@Composable
fun rememberInterfaceSearchTextStyle(): TextStyle {
    val colors = interfaceStyleColors()
    return MaterialTheme.typography.bodyMedium.copy(color = colors.foreground)
}

@Composable
fun rememberBibleModuleListSearchTextStyle(): TextStyle {
    val appearance = LocalAppearanceStyle.current
    val verseStyle = appearance.bible.verseTextStyle
    val interfaceTextStyle = rememberInterfaceSearchTextStyle()
    // When this is null the interface style is returned unchanged.
    val fontFamily = rememberComposeFontFamily(verseStyle.fontName)

    // Keyed on both inputs, so the copy is rebuilt only when the interface style or the resolved
    // family changes.
    return remember(interfaceTextStyle, fontFamily) {
        if (fontFamily != null) interfaceTextStyle.copy(fontFamily = fontFamily) else interfaceTextStyle
    }
}

@Composable
fun rememberCompactSearchFieldHeight(
    textStyle: TextStyle,
    contentPadding: PaddingValues
): Dp {
    val density = LocalDensity.current
    val interfaceTextStyle = MaterialTheme.typography.bodyMedium
    val minimumHeight = UiDimensions.compactTextFieldHeight

    // Density is a key because every pixel conversion below depends on it.
    return remember(textStyle, contentPadding, interfaceTextStyle, density, minimumHeight) {
        with(density) {
            val fontSizePx =
                if (textStyle.fontSize == TextUnit.Unspecified) interfaceTextStyle.fontSize.toPx()
                else textStyle.fontSize.toPx()
            val lineHeightPx =
                if (textStyle.lineHeight == TextUnit.Unspecified) fontSizePx * DefaultLineHeightRatio
                else textStyle.lineHeight.toPx()
            val verticalPaddingPx = contentPadding.calculateTopPadding().toPx() +
                contentPadding.calculateBottomPadding().toPx()

            // Worked example at density 1 with 16sp and no line height: 16 * 1.2 = 19.2px, plus
            // 8px top and 8px bottom padding gives 35.2px. That rounds up to 36px and is then
            // floored at the minimum height.
            ceil(max(minimumHeight.toPx(), lineHeightPx + verticalPaddingPx)).toDp()
        }
    }
}

// Line height relative to font size, used when the text style leaves the line height unspecified.
private const val DefaultLineHeightRatio = 1.2f
