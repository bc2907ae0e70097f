/*
 * Holds the settings of a custom reading plan and converts them to and from a flat map of string
 * info values. Settings are normalized before they are compared or exported, so text is trimmed
 * and the duration is at least MIN_DURATION_DAYS. Reading back uses a stored custom set id only
 * when it matches a known set. Otherwise it rebuilds the selection from the legacy index fields.
 * The duration is passed in separately rather than read from the map.
 */
package ua.fenvovan.mp.domain.readingplan

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.bookset.LegacyBookSetIndexMapper

data class ReadingPlanCustomSettings(
    val abbreviation: String,
    val description: String = "",
    val bookSet: BookSetSelection = BookSetSelection.entireBible,
    val durationDays: Int = DEFAULT_DURATION_DAYS,
    val breakChapters: Boolean = false,
    val russianNumbering: Boolean = false
) {
    /**
     * Trimming makes stored and compared values consistent, and a zero or negative duration
     * becomes 2.
     */
    fun normalized(): ReadingPlanCustomSettings = copy(
        abbreviation = abbreviation.trim(),
        description = description.trim(),
        bookSet = bookSet.normalized(),
        durationDays = durationDays.coerceAtLeast(MIN_DURATION_DAYS)
    )

    /**
     * Only fields that shape the generated items are compared, so a change to the abbreviation or
     * description alone returns false.
     */
    fun requiresItemRegeneration(other: ReadingPlanCustomSettings): Boolean {
        val current = normalized()
        val next = other.normalized()
        return current.bookSet != next.bookSet ||
            current.durationDays != next.durationDays ||
            current.breakChapters != next.breakChapters ||
            current.russianNumbering != next.russianNumbering
    }

    /**
     * Duration and abbreviation are not written here, so callers must keep them elsewhere.
     */
    fun toInfoValues(customBookSets: List<CustomBookSet> = emptyList()): Map<String, String> {
        val settings = normalized()
        val legacyBookSet = LegacyBookSetIndexMapper.toLegacyIndexAndSelection(settings.bookSet, customBookSets)
        return buildMap {
            put(INFO_DESCRIPTION, settings.description)
            put(INFO_RUSSIAN_NUMBERING, settings.russianNumbering.toString())
            put(INFO_BREAK_CHAPTERS, settings.breakChapters.toString())
            put(INFO_BOOK_SET_INDEX, legacyBookSet.index.toString())
            put(INFO_CUSTOM_BOOK_SELECTION, legacyBookSet.individualBooksSelection)
            // The id key is left out when it is absent or blank, so readers fall back to the
            // legacy index.
            settings.bookSet.customSetId?.takeIf { it.isNotBlank() }?.let { put(INFO_CUSTOM_BOOK_SET_ID, it) }
        }
    }

    companion object {
        const val DEFAULT_DURATION_DAYS = 30
        const val MIN_DURATION_DAYS = 2
        const val MAX_AUTO_DURATION_DAYS = 365
        const val TARGET_CHAPTERS_PER_DAY = 3
        const val INFO_DESCRIPTION = "description"
        const val INFO_RUSSIAN_NUMBERING = "russian_numbering"
        const val INFO_BREAK_CHAPTERS = "break_chapters"
        const val INFO_BOOK_SET_INDEX = "book_set_index"
        const val INFO_CUSTOM_BOOK_SELECTION = "custom_book_selection"
        const val INFO_CUSTOM_BOOK_SET_ID = "custom_book_set_id"

        // Days needed at the target pace, rounded up to a multiple of ten and clamped to the allowed range.
        fun suggestedDurationDays(chaptersTotal: Int): Int {
            // Empty or negative totals skip the arithmetic and use the default.
            if (chaptersTotal <= 0) {
                return DEFAULT_DURATION_DAYS
            }
            // Ceiling division and then rounding up: for 100 chapters, (100+2)/3 = 34 days and
            // (34+9)/10*10 = 40; 2000 chapters gives 670, which is clamped to 365.
            val atTargetPace = (chaptersTotal + TARGET_CHAPTERS_PER_DAY - 1) / TARGET_CHAPTERS_PER_DAY
            val roundedUpToTen = (atTargetPace + 9) / 10 * 10
            return roundedUpToTen.coerceIn(MIN_DURATION_DAYS, MAX_AUTO_DURATION_DAYS)
        }

        fun fromInfoValues(
            abbreviation: String,
            values: Map<String, String>,
            customBookSets: List<CustomBookSet> = emptyList(),
            durationDays: Int = DEFAULT_DURATION_DAYS
        ): ReadingPlanCustomSettings {
            val customSetId = values[INFO_CUSTOM_BOOK_SET_ID]?.trim()?.takeIf { it.isNotEmpty() }
            val bookSet =
                if (customSetId != null && customBookSets.any { it.id == customSetId }) {
                    BookSetSelection.custom(customSetId)
                } else {
                    LegacyBookSetIndexMapper.fromLegacyIndex(
                        index = values[INFO_BOOK_SET_INDEX]?.toIntOrNull() ?: 2,
                        individualBooksSelection = values[INFO_CUSTOM_BOOK_SELECTION].orEmpty(),
                        customBookSets = customBookSets
                    )
                }
            return ReadingPlanCustomSettings(
                abbreviation = abbreviation,
                description = values[INFO_DESCRIPTION].orEmpty(),
                bookSet = bookSet,
                durationDays = durationDays.coerceAtLeast(MIN_DURATION_DAYS),
                breakChapters = values[INFO_BREAK_CHAPTERS].toInfoBoolean(),
                russianNumbering = values[INFO_RUSSIAN_NUMBERING].toInfoBoolean()
            )
        }

        /**
         * Null or any other text reads as false.
         */
        private fun String?.toInfoBoolean(): Boolean = equals("true", ignoreCase = true) || this == "1"
    }
}
