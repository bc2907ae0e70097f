/*
 * Converts between a book set selection and a legacy form made of an integer index plus a
 * comma-separated list of book numbers. Index 0 means individual books, 1 the current book, 2 to
 * 16 the standard presets, and 17 upward a custom set by its position in the supplied list. Round
 * trips depend on both directions receiving the same custom set list in the same order.
 */
package ua.fenvovan.mp.domain.bookset

object LegacyBookSetIndexMapper {
    // Legacy indices of custom book sets start right after the standard ones
    const val LEGACY_STANDARD_BOOK_SET_COUNT = 17

    /**
     * The book number string is only non-empty when the index is 0.
     */
    data class LegacyIndexAndSelection(
        val index: Int,
        val individualBooksSelection: String
    )

    /**
     * Index 2 also serves as the fallback whenever a selection cannot be mapped.
     */
    private val PRESET_BY_LEGACY_INDEX = mapOf(
        2 to BookSetPreset.ENTIRE_BIBLE,
        3 to BookSetPreset.OLD_TESTAMENT,
        4 to BookSetPreset.NEW_TESTAMENT,
        5 to BookSetPreset.PENTATEUCH,
        6 to BookSetPreset.HISTORICAL_BOOKS,
        7 to BookSetPreset.POETIC_BOOKS,
        8 to BookSetPreset.PROPHETS,
        9 to BookSetPreset.MAJOR_PROPHETS,
        10 to BookSetPreset.MINOR_PROPHETS,
        11 to BookSetPreset.GOSPELS,
        12 to BookSetPreset.ACTS,
        13 to BookSetPreset.EPISTLES,
        14 to BookSetPreset.EPISTLES_BY_PAUL,
        15 to BookSetPreset.GENERAL_EPISTLES,
        16 to BookSetPreset.REVELATION
    )

    /**
     * Example: index 18 with two custom sets gives the set at position 1; index 20 with two sets,
     * or a negative index, finds nothing and falls back to the entire Bible.
     */
    fun fromLegacyIndex(
        index: Int,
        individualBooksSelection: String = "",
        customBookSets: List<CustomBookSet> = emptyList()
    ): BookSetSelection {
        return when {
            index == 0 -> {
                BookSetSelection.individual(parseLegacyIndividualBookNumbers(individualBooksSelection))
            }
            index == 1 -> BookSetSelection.currentBook()
            PRESET_BY_LEGACY_INDEX.containsKey(index) -> {
                BookSetSelection.preset(PRESET_BY_LEGACY_INDEX.getValue(index))
            }
            else -> {
                customBookSets.getOrNull(index - LEGACY_STANDARD_BOOK_SET_COUNT)
                    ?.let { BookSetSelection.custom(it.id) }
                    ?: BookSetSelection.entireBible
            }
        }
    }

    /**
     * Example: " 3, x,0,3,1" yields [1, 3], since blanks, non-numbers and non-positive values are
     * dropped; an empty string yields an empty list.
     */
    fun parseLegacyIndividualBookNumbers(selection: String): List<Int> {
        return selection
            .split(',')
            .mapNotNull { it.trim().toIntOrNull()?.takeIf { bookNumber -> bookNumber > 0 } }
            .distinct()
            .sorted()
    }

    /**
     * Produces the same sorted, deduplicated form the parser returns, so formatting a parsed list
     * reproduces it.
     */
    fun formatLegacyIndividualBookNumbers(bookNumbers: Collection<Int>): String {
        return bookNumbers
            .filter { it > 0 }
            .distinct()
            .sorted()
            .joinToString(",")
    }

    fun toLegacyIndexAndSelection(
        selection: BookSetSelection,
        customBookSets: List<CustomBookSet> = emptyList()
    ): LegacyIndexAndSelection {
        val normalized = selection.normalized()
        return when {
            // A custom set id is checked before any preset, so it wins when both are set.
            !normalized.customSetId.isNullOrBlank() -> {
                val customIndex = customBookSets.indexOfFirst { it.id == normalized.customSetId }
                if (customIndex >= 0) {
                    LegacyIndexAndSelection(
                        index = LEGACY_STANDARD_BOOK_SET_COUNT + customIndex,
                        individualBooksSelection = ""
                    )
                } else {
                    // A set missing from the list has no books to keep, so the entire Bible is
                    // stored, as fromLegacyIndex reads an unknown custom set index.
                    LegacyIndexAndSelection(2, "")
                }
            }
            normalized.preset == null -> LegacyIndexAndSelection(2, "")
            normalized.preset == BookSetPreset.INDIVIDUAL -> {
                LegacyIndexAndSelection(
                    index = 0,
                    individualBooksSelection = formatLegacyIndividualBookNumbers(normalized.individualBookNumbers)
                )
            }
            normalized.preset == BookSetPreset.CURRENT_BOOK -> LegacyIndexAndSelection(1, "")
            else -> LegacyIndexAndSelection(
                index = PRESET_BY_LEGACY_INDEX.entries.firstOrNull { it.value == normalized.preset }?.key ?: 2,
                individualBooksSelection = ""
            )
        }
    }
}
