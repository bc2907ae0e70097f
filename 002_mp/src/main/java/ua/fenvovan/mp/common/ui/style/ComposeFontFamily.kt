/*
 * Resolves a font name to a Compose FontFamily: style fonts are checked before installed platform
 * fonts, and blank names give null.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily

fun composeFontFamilyForName(fontName: String): FontFamily? =
    if (fontName.isBlank()) {
        null
    } else {
        fontFamilyForStyleFontName(fontName) ?: platformInstalledFontFamily(fontName)
    }

/**
 * Cached per name, so recomposition reuses the lookup until fontName changes.
 */
@Composable
fun rememberComposeFontFamily(fontName: String): FontFamily? =
    remember(fontName) { composeFontFamilyForName(fontName) }
