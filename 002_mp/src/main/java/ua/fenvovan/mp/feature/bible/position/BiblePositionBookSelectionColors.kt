/*
 * Builds the colors for one book's selection entry from the current appearance style's book
 * settings and interface colors, using day or night values by the night-mode flag.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor

@Composable
fun rememberBookSelectionColors(book: BiblePositionBookDescriptor): BookSelectionColors {
    val appearanceStyle = LocalAppearanceStyle.current
    val nightMode = useAppearanceNightMode()
    // Keyed on each input that resolve reads, so the colors are rebuilt only when the style, night
    // mode or book changes.
    return remember(appearanceStyle, nightMode, book) {
        BookSelectionColors.resolve(
            book = book,
            books = appearanceStyle.books,
            interfaceColors = appearanceStyle.interfaceAppearance.colors,
            useNightMode = nightMode,
        )
    }
}
