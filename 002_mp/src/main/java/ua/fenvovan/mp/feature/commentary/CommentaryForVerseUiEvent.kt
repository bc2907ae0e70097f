/*
 * Defines the closed set of user and lifecycle events for the commentary-for-verse screen as one
 * sealed interface, so a handler's when expression can cover every case exhaustively. Open carries
 * the request together with profile and display settings. Every other event carries at most two
 * small values, or none as a data object.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.comparison.ComparisonModulesPicker

sealed interface CommentaryForVerseUiEvent {
    /**
     * Starting the screen takes four values in one event: the verse request, profile prefs,
     * appearance style and the night-mode flag.
     */
    data class Open(
        val request: CommentaryForVerseRequest,
        val profilePrefs: ProfilePrefs,
        val appearanceStyle: AppearanceStyle,
        val useNightMode: Boolean,
    ) : CommentaryForVerseUiEvent

    data class ProfilePrefsChanged(
        val profilePrefs: ProfilePrefs,
    ) : CommentaryForVerseUiEvent

    data object Close : CommentaryForVerseUiEvent

    /**
     * mode is nullable, so this event can carry three distinct values rather than two.
     */
    data class CopyingOnClickChanged(
        val mode: Boolean?,
    ) : CommentaryForVerseUiEvent

    data object CopyCheckboxLongClick : CommentaryForVerseUiEvent

    data object ShareSelected : CommentaryForVerseUiEvent

    data class FilterTextChanged(
        val text: String,
    ) : CommentaryForVerseUiEvent

    data object ToggleShowModuleDescriptions : CommentaryForVerseUiEvent

    data object OpenModulesPicker : CommentaryForVerseUiEvent

    /**
     * Carries a whole picker value rather than a change to one.
     */
    data class ModulesPickerChanged(
        val picker: ComparisonModulesPicker,
    ) : CommentaryForVerseUiEvent

    data object ModulesPickerConfirmed : CommentaryForVerseUiEvent

    data object ModulesPickerDismissed : CommentaryForVerseUiEvent

    data class ModulesSelectionConfirmed(
        val includeFootnoteModules: Boolean,
    ) : CommentaryForVerseUiEvent

    /**
     * index is a plain Int that is not range-checked here, and selectionAction is nullable, giving
     * three states.
     */
    data class ItemAction(
        val index: Int,
        val selectionAction: Boolean?,
    ) : CommentaryForVerseUiEvent

    data class ToggleItemExpanded(
        val index: Int,
    ) : CommentaryForVerseUiEvent

    data object SourceVerseClick : CommentaryForVerseUiEvent

    data class HyperlinkClicked(
        val href: String,
    ) : CommentaryForVerseUiEvent
}
