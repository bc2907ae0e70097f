/*
 * Names each error the editor state can hold in validationError, including a failed save.
 */
package ua.fenvovan.mp.feature.readingplan

enum class ReadingPlansEditorValidationError {
    ABBREVIATION_BLANK,
    DESCRIPTION_BLANK,
    ABBREVIATION_INVALID,
    ABBREVIATION_TAKEN,
    DURATION_TOO_SHORT,
    NO_CHAPTERS,
    INSUFFICIENT_VERSES,
    /** The save itself failed. */
    SAVE_FAILED,
}
