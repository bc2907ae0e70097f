/*
 * Defines the closed set of user actions for the user-defined cross-references screen, so a
 * handler can match them exhaustively with a when expression; events with data carry it as
 * constructor fields, while data objects carry no payload and are singletons.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface UserDefinedCrossReferencesUiEvent {
    /**
     * Carries both the request and the profile preferences, so a single event supplies both values
     * together.
     */
    data class Open(
        val request: UserDefinedCrossReferencesRequest,
        val profilePrefs: ProfilePrefs,
    ) : UserDefinedCrossReferencesUiEvent

    /**
     * Carries only a new preferences value, with no request attached.
     */
    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : UserDefinedCrossReferencesUiEvent

    data object Close : UserDefinedCrossReferencesUiEvent

    data class SelectSet(val abbreviation: String) : UserDefinedCrossReferencesUiEvent

    /**
     * Takes the same side and part pair as NavigateLinkPart; only the event type tells the two
     * apart.
     */
    data class SelectLinkSide(
        val side: UserDefinedLinkSideKind,
        val part: UserDefinedLinkPart,
    ) : UserDefinedCrossReferencesUiEvent

    data class SetPosition(val reference: BibleReference) : UserDefinedCrossReferencesUiEvent

    data class NavigateLinkPart(
        val side: UserDefinedLinkSideKind,
        val part: UserDefinedLinkPart,
    ) : UserDefinedCrossReferencesUiEvent

    data object AddCrossReference : UserDefinedCrossReferencesUiEvent

    data object DeleteSelectedCrossReference : UserDefinedCrossReferencesUiEvent

    /**
     * The index is a plain Int with no range check here.
     */
    data class SelectListItem(val index: Int) : UserDefinedCrossReferencesUiEvent

    data object OpenForVerseWindow : UserDefinedCrossReferencesUiEvent

    data object OpenAddSet : UserDefinedCrossReferencesUiEvent

    data object OpenEditSet : UserDefinedCrossReferencesUiEvent

    data object OpenDeleteSet : UserDefinedCrossReferencesUiEvent

    /**
     * Holds the text exactly as given; nothing here validates or trims it.
     */
    data class SetEditorAbbreviationChanged(val abbreviation: String) : UserDefinedCrossReferencesUiEvent

    data class SetEditorDescriptionChanged(val description: String) : UserDefinedCrossReferencesUiEvent

    data object ConfirmSetEditor : UserDefinedCrossReferencesUiEvent

    data object DismissSetEditor : UserDefinedCrossReferencesUiEvent

    data object ConfirmDeleteSet : UserDefinedCrossReferencesUiEvent

    data object DismissDeleteSet : UserDefinedCrossReferencesUiEvent
}
