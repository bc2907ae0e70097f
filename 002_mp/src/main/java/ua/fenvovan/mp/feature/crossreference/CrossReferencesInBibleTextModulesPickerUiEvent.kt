package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * User intent of the cross references in Bible text modules picker.
 */
sealed interface CrossReferencesInBibleTextModulesPickerUiEvent {
    /** Open the picker with the profile prefs, the Bible module abbreviation and the current book number. */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val bibleModuleAbbreviation: String,
        val currentBookNumber: Int?,
    ) : CrossReferencesInBibleTextModulesPickerUiEvent

    /** Profile prefs changed. */
    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : CrossReferencesInBibleTextModulesPickerUiEvent

    /** Auto-showing with the same abbreviation toggled. */
    data class AutoShowingWithSameAbbreviationChanged(val enabled: Boolean) : CrossReferencesInBibleTextModulesPickerUiEvent

    /** Open the book-set flow for [abbreviation]. */
    data class OpenBookSetFlow(
        val abbreviation: String,
        val start: BookSetSelectionFlowStart,
    ) : CrossReferencesInBibleTextModulesPickerUiEvent

    /**
     * Dismiss the nested book-set flow opened by [OpenBookSetFlow].
     */
    data object CloseBookSetFlow : CrossReferencesInBibleTextModulesPickerUiEvent

    /** Book-set selection applied. */
    data class BookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : CrossReferencesInBibleTextModulesPickerUiEvent

    /** Book-set profile prefs changed. */
    data class BookSetProfilePrefsChanged(val profilePrefs: ProfilePrefs) : CrossReferencesInBibleTextModulesPickerUiEvent

    /** Confirm with the excluded abbreviations. */
    data class Confirm(val excludedAbbreviations: List<String>) : CrossReferencesInBibleTextModulesPickerUiEvent

    /** Dismiss without committing. */
    data object Cancel : CrossReferencesInBibleTextModulesPickerUiEvent

    /** Close the picker. */
    data object Close : CrossReferencesInBibleTextModulesPickerUiEvent
}
