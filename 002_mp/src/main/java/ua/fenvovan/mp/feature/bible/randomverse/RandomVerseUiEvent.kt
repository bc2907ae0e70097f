/*
 * Defines the closed set of events that drive a random-verse screen. Because the interface is
 * sealed, a `when` over these events can be exhaustive. The events cover opening and closing the
 * screen, switching its options, running a book-set selection flow, and using a chapter picker.
 */
package ua.fenvovan.mp.feature.bible.randomverse

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

sealed interface RandomVerseUiEvent {
    /**
     * The entry event carries the profile prefs, the module abbreviation and the current book
     * number, which may be null.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val moduleAbbreviation: String,
        val currentBookNumber: Int?,
    ) : RandomVerseUiEvent

    data object Close : RandomVerseUiEvent

    data class ProfilePrefsChanged(
        val profilePrefs: ProfilePrefs,
    ) : RandomVerseUiEvent

    data class SetInSingleChapter(
        val inSingleChapter: Boolean,
    ) : RandomVerseUiEvent

    data class SetFirstVerseOfRandomChapter(
        val firstVerse: Boolean,
    ) : RandomVerseUiEvent

    data class SetFromSentenceBeginning(
        val fromSentenceBeginning: Boolean,
    ) : RandomVerseUiEvent

    /**
     * The book-set flow starts from the given `BookSetSelectionFlowStart` value.
     */
    data class OpenBookSetFlow(
        val start: BookSetSelectionFlowStart,
    ) : RandomVerseUiEvent

    data object CloseBookSetFlow : RandomVerseUiEvent

    /**
     * Carries both the chosen selection and the full list of custom book sets.
     */
    data class BookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : RandomVerseUiEvent

    data class BookSetProfileContentChanged(
        val profilePrefs: ProfilePrefs,
    ) : RandomVerseUiEvent

    data object OpenChapterPicker : RandomVerseUiEvent

    data object DismissChapterPicker : RandomVerseUiEvent

    /**
     * Reports the chosen chapter as a `BibleReference`.
     */
    data class ChapterPicked(
        val reference: BibleReference,
    ) : RandomVerseUiEvent

    data object OpenRandomVerse : RandomVerseUiEvent

    data object Dismiss : RandomVerseUiEvent
}
