/*
 * Picks the foreground color for a book-set entry from the Bible book group it belongs to, the
 * active appearance style and night mode. A book number or a preset is first turned into a
 * BibleBookGroup, and resolveForGroup then asks ReadableBookGroupColors for that group's
 * foreground. The two composable helpers read the style and night mode from composition and cache
 * the result until one of those inputs changes.
 */
package ua.fenvovan.mp.feature.bookset

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.ReadableBookGroupColors
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.InterfaceColors

data class BookSetItemColors(
    val foreground: Color
) {
    companion object {
        /**
         * A book number becomes a group through BibleBookGroup.fromBookNumber, so book entries and
         * preset entries share one color path.
         */
        fun resolve(
            bookNumber: Int,
            books: BooksAppearance,
            interfaceColors: InterfaceColors,
            useNightMode: Boolean
        ): BookSetItemColors {
            return resolveForGroup(
                group = BibleBookGroup.fromBookNumber(bookNumber),
                books = books,
                interfaceColors = interfaceColors,
                useNightMode = useNightMode
            )
        }

        fun resolveForGroup(
            group: BibleBookGroup?,
            books: BooksAppearance,
            interfaceColors: InterfaceColors,
            useNightMode: Boolean
        ): BookSetItemColors {
            val readableColors = ReadableBookGroupColors.resolve(
                books = books,
                interfaceColors = interfaceColors,
                useNightMode = useNightMode
            )
            // The elvis fallback keeps foreground non-null: a null group, or a group with no color
            // of its own, gets defaultForeground.
            return BookSetItemColors(
                foreground = readableColors.foreground(group) ?: readableColors.defaultForeground
            )
        }
    }
}

@Composable
fun rememberBookSetItemColors(bookNumber: Int): BookSetItemColors {
    val appearanceStyle = LocalAppearanceStyle.current
    val useNightMode = useAppearanceNightMode()
    // Style and night mode are keys alongside bookNumber, so a theme or night-mode switch
    // recomputes instead of keeping the old color.
    return remember(appearanceStyle, useNightMode, bookNumber) {
        BookSetItemColors.resolve(
            bookNumber = bookNumber,
            books = appearanceStyle.books,
            interfaceColors = appearanceStyle.interfaceAppearance.colors,
            useNightMode = useNightMode
        )
    }
}

@Composable
fun rememberBookSetPresetColors(group: BibleBookGroup?): BookSetItemColors {
    val appearanceStyle = LocalAppearanceStyle.current
    val useNightMode = useAppearanceNightMode()
    // Keyed on group as well, so choosing another preset recomputes the color.
    return remember(appearanceStyle, useNightMode, group) {
        BookSetItemColors.resolveForGroup(
            group = group,
            books = appearanceStyle.books,
            interfaceColors = appearanceStyle.interfaceAppearance.colors,
            useNightMode = useNightMode
        )
    }
}

/**
 * The broader PROPHETS and EPISTLES presets borrow the MAJOR_PROPHETS and EPISTLES_BY_PAUL colors.
 * A null preset or any unlisted one gives null, which resolveForGroup turns into the default
 * foreground.
 */
fun bookSetPresetColorGroup(preset: BookSetPreset?): BibleBookGroup? {
    return when (preset) {
        BookSetPreset.PENTATEUCH -> BibleBookGroup.PENTATEUCH
        BookSetPreset.HISTORICAL_BOOKS -> BibleBookGroup.HISTORICAL_BOOKS
        BookSetPreset.POETIC_BOOKS -> BibleBookGroup.POETIC_BOOKS
        BookSetPreset.MAJOR_PROPHETS, BookSetPreset.PROPHETS -> BibleBookGroup.MAJOR_PROPHETS
        BookSetPreset.MINOR_PROPHETS -> BibleBookGroup.MINOR_PROPHETS
        BookSetPreset.GOSPELS -> BibleBookGroup.GOSPELS
        BookSetPreset.ACTS -> BibleBookGroup.ACTS
        BookSetPreset.EPISTLES_BY_PAUL, BookSetPreset.EPISTLES -> BibleBookGroup.EPISTLES_BY_PAUL
        BookSetPreset.GENERAL_EPISTLES -> BibleBookGroup.GENERAL_EPISTLES
        BookSetPreset.REVELATION -> BibleBookGroup.REVELATION
        else -> null
    }
}
