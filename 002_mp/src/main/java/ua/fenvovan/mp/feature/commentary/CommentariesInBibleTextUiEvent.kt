/*
 * Lists, as one sealed type, the inputs handled for the commentaries-in-Bible-text feature;
 * because the interface is sealed, a when over it can cover every case without an else branch.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

sealed interface CommentariesInBibleTextUiEvent {
    /**
     * Carries the starting state: profile prefs, the Bible module abbreviation, and a current book
     * number that may be null.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val bibleModuleAbbreviation: String,
        val currentBookNumber: Int?
    ) : CommentariesInBibleTextUiEvent

    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : CommentariesInBibleTextUiEvent

    data object Close : CommentariesInBibleTextUiEvent

    data object AddItem : CommentariesInBibleTextUiEvent

    data class DeleteItem(val itemId: String) : CommentariesInBibleTextUiEvent

    /**
     * The item is addressed by its String id, and delta is a signed Int offset; no bound is
     * checked here.
     */
    data class MoveItem(
        val itemId: String,
        val delta: Int
    ) : CommentariesInBibleTextUiEvent

    data class ModuleSelected(
        val itemId: String,
        val abbreviation: String
    ) : CommentariesInBibleTextUiEvent

    /**
     * Ties a book set flow to one item by id and gives the flow's start point.
     */
    data class OpenBookSetFlow(
        val itemId: String,
        val start: BookSetSelectionFlowStart
    ) : CommentariesInBibleTextUiEvent

    data object CloseBookSetFlow : CommentariesInBibleTextUiEvent

    /**
     * Delivers the chosen selection together with the custom book sets in one event.
     */
    data class BookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>
    ) : CommentariesInBibleTextUiEvent

    data class BookSetProfilePrefsChanged(val profilePrefs: ProfilePrefs) : CommentariesInBibleTextUiEvent

    data class DefaultCollapsedLinkTextChanged(val defaultLinkText: String) : CommentariesInBibleTextUiEvent

    data class CollapseMultipleLinksChanged(val enabled: Boolean) : CommentariesInBibleTextUiEvent

    data class CollapsedLinkTextChanged(val text: String) : CommentariesInBibleTextUiEvent

    /**
     * Takes no payload, unlike CollapsedLinkTextChanged, which carries the new text.
     */
    data object ResetCollapsedLinkText : CommentariesInBibleTextUiEvent

    data object Dismiss : CommentariesInBibleTextUiEvent
}
