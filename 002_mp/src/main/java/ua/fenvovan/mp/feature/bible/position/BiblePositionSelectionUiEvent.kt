/*
 * Defines the closed set of events for the Bible position selection screen: opening and closing
 * it, display preference toggles, browsing books, chapters and verses, typed entry and a numeric
 * keypad. Because the interface is sealed, a `when` over these events can be exhaustive, so adding
 * a subtype forces each such `when` to handle it.
 */
package ua.fenvovan.mp.feature.bible.position

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

sealed interface BiblePositionSelectionUiEvent {
    /**
     * Only the module, current reference and profile prefs are required; by default verse
     * selection is required, while auto-jump and the entry popup are off.
     */
    data class Open(
        val moduleAbbreviation: String,
        val currentReference: BibleReference,
        val profilePrefs: ProfilePrefs,
        val autoJumpToVerseSelection: Boolean = false,
        val requireVerseSelection: Boolean = true,
        val entryPopup: Boolean = false,
        /**
         * Selection state to restore when the selection is reopened.
         */
        val resume: Resume? = null,
    ) : BiblePositionSelectionUiEvent {
        /**
         * Carries its own module abbreviation besides the one in Open, so the two can differ.
         * Chapter and verse are nullable, so a state without them can be restored, and keypad
         * digits are strings, so partly typed or empty input is kept as it was.
         */
        data class Resume(
            val moduleAbbreviation: String,
            val browseStep: BrowseStep,
            val bookNumber: Int,
            val chapterNumber: Int?,
            val verseNumber: Int?,
            val keypadChapterDigits: String,
            val keypadVerseDigits: String,
            val keypadPhase: KeypadNumberPart,
        )
    }

    /**
     * Passes a ProfilePrefs on its own, without the module and reference that Open needs.
     */
    data class SyncProfileContent(
        val profilePrefs: ProfilePrefs,
    ) : BiblePositionSelectionUiEvent

    data object Close : BiblePositionSelectionUiEvent

    data class BookQueryChanged(
        val query: String,
    ) : BiblePositionSelectionUiEvent

    data class ModeChanged(
        val mode: BiblePositionSelectionMode,
    ) : BiblePositionSelectionUiEvent

    data class ShowVerseCountsWhenSelectingChapterChanged(
        val showVerseCounts: Boolean,
    ) : BiblePositionSelectionUiEvent

    data class ShowButtonsBackgroundChanged(
        val showButtonsBackground: Boolean,
    ) : BiblePositionSelectionUiEvent

    data class FitAllButtonsWithoutScrollingChanged(
        val fitAll: Boolean,
    ) : BiblePositionSelectionUiEvent

    data class NewTestamentFromNewLineChanged(
        val fromNewLine: Boolean,
    ) : BiblePositionSelectionUiEvent

    data class ShowApocryphaIfPresentChanged(
        val showApocrypha: Boolean,
    ) : BiblePositionSelectionUiEvent

    data class BookLayoutChanged(
        val layout: BiblePositionBookLayout,
    ) : BiblePositionSelectionUiEvent

    data class SelectBook(
        val book: BiblePositionBookDescriptor,
    ) : BiblePositionSelectionUiEvent

    data class GoToBook(
        val book: BiblePositionBookDescriptor,
    ) : BiblePositionSelectionUiEvent

    data object ShowBooks : BiblePositionSelectionUiEvent

    data object ShowChapters : BiblePositionSelectionUiEvent

    data object NavigateBack : BiblePositionSelectionUiEvent

    data class SelectChapter(
        val chapterNumber: Int,
    ) : BiblePositionSelectionUiEvent

    data class GoToChapter(
        val chapterNumber: Int,
    ) : BiblePositionSelectionUiEvent

    data class SelectVerse(
        val verseNumber: Int,
    ) : BiblePositionSelectionUiEvent

    data class EntryTextChanged(
        val text: String,
    ) : BiblePositionSelectionUiEvent

    data object ValidateAndApplyEntry : BiblePositionSelectionUiEvent

    data object ApplySelectedReference : BiblePositionSelectionUiEvent

    /**
     * The digit is a plain Int with no range check in this type.
     */
    data class KeypadDigit(
        val digit: Int,
    ) : BiblePositionSelectionUiEvent

    /**
     * Uses the same KeypadNumberPart type as Resume.keypadPhase, so a selected part can be saved
     * and restored.
     */
    data class KeypadSelectPart(
        val part: KeypadNumberPart,
    ) : BiblePositionSelectionUiEvent

    /**
     * Has no payload: which digits it acts on is not part of the event.
     */
    data object KeypadBackspace : BiblePositionSelectionUiEvent
}
