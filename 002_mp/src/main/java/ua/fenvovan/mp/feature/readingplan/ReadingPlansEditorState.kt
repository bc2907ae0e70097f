package ua.fenvovan.mp.feature.readingplan

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.readingplan.ReadingPlanCustomSettings
import ua.fenvovan.mp.domain.readingplan.ReadingPlanGenerationStats
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * durationDaysText defaults to "30", the same value durationDays falls back to. So untouched text
 * and unparsable text give the same plan length. Examples: " 1 " trims to 1 and is raised to 2;
 * "45" gives 45; "" or "abc" gives 30. toSettings always uses this parsed value, never the raw
 * text.
 */
data class ReadingPlansEditorState(
    val isEditing: Boolean = false,
    val originalAbbreviation: String = "",
    /**
     * Snapshot of the editor's settings to compare the current state against.
     * Not part of what gets saved.
     */
    val baselineSettings: ReadingPlanCustomSettings? = null,
    val abbreviation: String = "",
    val description: String = "",
    val bookSet: BookSetSelection = BookSetSelection.entireBible,
    /**
     * The number-input field's raw text as the user typed it, kept separate from
     * the parsed number. Parsed only in [durationDays].
     */
    val durationDaysText: String = "30",
    /**
     * Whether the user has changed [durationDaysText] themselves, as opposed to it
     * still holding its initial value.
     */
    val durationTouchedByUser: Boolean = false,
    val breakChapters: Boolean = false,
    val stats: ReadingPlanGenerationStats? = null,
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val currentBookNumber: Int? = null,
    val bookSetFlowStart: BookSetSelectionFlowStart? = null,
    val validationError: ReadingPlansEditorValidationError? = null,
    val isSaving: Boolean = false,
) {
    /**
     * Parses [durationDaysText], if it's a valid integer at all, clamped to a
     * lower bound of 2 days; falls back to 30 otherwise.
     */
    val durationDays: Int
        get() = durationDaysText
            .trim()
            .toIntOrNull()
            ?.coerceAtLeast(2)
            ?: 30

    /**
     * Builds the normalized [ReadingPlanCustomSettings] representing what's currently in
     * this editor.
     */
    fun toSettings(russianNumbering: Boolean): ReadingPlanCustomSettings =
        ReadingPlanCustomSettings(
            abbreviation = abbreviation,
            description = description,
            bookSet = bookSet,
            durationDays = durationDays,
            breakChapters = breakChapters,
            russianNumbering = russianNumbering,
        ).normalized()
}
