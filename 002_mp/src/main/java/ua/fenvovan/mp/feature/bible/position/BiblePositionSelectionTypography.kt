/*
 * Derives the text styles for position selection grid buttons from the current appearance's Bible
 * verse font. The font name is read from LocalAppearanceStyle and resolved to a nullable
 * FontFamily, which both style functions lay over the shared grid button styles together with bold
 * weight. Each result is remembered keyed on base style and family, so a new TextStyle is built
 * only when either changes.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import ua.fenvovan.mp.common.ui.control.selectionGridButtonChildCountStyle
import ua.fenvovan.mp.common.ui.control.selectionGridButtonShortNameStyle
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.rememberComposeFontFamily

@Composable
fun rememberPositionSelectionContentFontFamily(): FontFamily? {
    val fontName = LocalAppearanceStyle.current.bible.verseTextStyle.fontName
    return rememberComposeFontFamily(fontName)
}

@Composable
fun rememberPositionSelectionShortNameStyle(): TextStyle {
    val baseStyle = selectionGridButtonShortNameStyle()
    val fontFamily = rememberPositionSelectionContentFontFamily()
    return remember(baseStyle, fontFamily) {
        baseStyle.copy(
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily ?: baseStyle.fontFamily
        )
    }
}

@Composable
fun rememberPositionSelectionChildCountStyle(): TextStyle {
    val baseStyle = selectionGridButtonChildCountStyle()
    val fontFamily = rememberPositionSelectionContentFontFamily()
    return remember(baseStyle, fontFamily) {
        baseStyle.copy(
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily ?: baseStyle.fontFamily
        )
    }
}
