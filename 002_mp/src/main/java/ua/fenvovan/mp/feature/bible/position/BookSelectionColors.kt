package ua.fenvovan.mp.feature.bible.position

import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.style.ReadableBookGroupColors
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.InterfaceColors

/**
 * Resolved colors for one book row at the picker Books step: [foreground] paints the book name,
 * and [showSwatch] says whether that color is the book's own grouping color (so it earns a color
 * swatch next to the name) or just the themed default.
 */
@ExposedCopyVisibility
data class BookSelectionColors private constructor(
    val foreground: Color,
    val showSwatch: Boolean,
) {
    /**
     * The constructor is private, so new instances come only from resolve. The copy function stays
     * public because of ExposedCopyVisibility.
     */
    companion object {
        /**
         * Derives the colors from the module's appearance profile, the active interface colors,
         * and the current day/night mode.
         */
        fun resolve(
            book: BiblePositionBookDescriptor,
            books: BooksAppearance,
            interfaceColors: InterfaceColors,
            useNightMode: Boolean,
        ): BookSelectionColors = ReadableBookGroupColors.resolve(
            books = books,
            interfaceColors = interfaceColors,
            useNightMode = useNightMode,
        ).let { colors ->
            val groupForeground = colors.foreground(BibleBookGroup.fromBookNumber(book.bookNumber))
            // A null group color means the book has no grouping color. The themed default is then
            // used and the swatch hidden, so showSwatch is true exactly when foreground is the
            // group color.
            BookSelectionColors(
                foreground = groupForeground ?: colors.defaultForeground,
                showSwatch = groupForeground != null,
            )
        }
    }
}
