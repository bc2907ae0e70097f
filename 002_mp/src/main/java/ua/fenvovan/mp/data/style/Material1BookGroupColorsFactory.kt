/*
 * Supplies Material 1 foreground colours per Bible book group and wraps them in the
 * BooksAppearance that Material1AppearanceStyleFactory uses by default.
 */
package ua.fenvovan.mp.data.style

import ua.fenvovan.mp.data.style.generation.BookGroupSwatchColors
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BookColoringStrategy
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.DayNightColor

/** Material 1 palette for Scripture book group foreground colors. */
object Material1BookGroupColorsFactory {

    fun booksAppearance(): BooksAppearance = BooksAppearance(
        true,
        coloring = BookColoringStrategy.FROM_STYLE_FOREGROUND_ONLY,
        groupForegroundColors = foregroundColors,
    )

    /**
     * Computed once, when the object is first used; every booksAppearance() call passes this same
     * map.
     */
    val foregroundColors: Map<BibleBookGroup, DayNightColor> =
        BookGroupSwatchColors.material1ForegroundColors()
}
