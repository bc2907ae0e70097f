package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Remarks (commentary) preferences: the chosen book set plus the metadata fields of the last
 * exported commentary.
 */
data class BibleRemarksPreferences(
    val bookSet: BookSetSelection,
    val lastExportedCommentaryAbbreviation: String,
    val lastExportedCommentaryDescription: String,
    val lastExportedCommentaryAdditionalInfo: String,
    val lastExportedCommentaryLanguage: String,
) {
    companion object {
        /**
         * Computed getter with no backing field: each access re-reads the remarks defaults from
         * ProfilePrefsDefaults rather than keeping a value from class load.
         */
        val DEFAULT: BibleRemarksPreferences
            get() = ProfilePrefsDefaults.common.bible.remarks
    }
}
