/*
 * Defines the closed set of actions a commentary search screen can raise, each as a data class
 * holding its payload or as a data object when there is none. Because the interface is sealed, a
 * when over an event can be exhaustive, so adding a variant makes every such handler cover it.
 */
package ua.fenvovan.mp.feature.commentary.search

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface CommentarySearchUiEvent {

    /**
     * Only the first three values are required; initialQuery and keepAliveNotificationMessage each
     * default to an empty string when left out.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val currentModuleAbbreviation: String,
        val bibleModuleAbbreviation: String,
        val initialQuery: String = "",
        val keepAliveNotificationMessage: String = "",
    ) : CommentarySearchUiEvent

    data class ProfilePrefsChanged(
        val content: ProfilePrefs,
    ) : CommentarySearchUiEvent

    data class QueryChanged(
        val query: String,
    ) : CommentarySearchUiEvent

    /**
     * Events without a payload are data objects, so they get a readable toString and compare equal
     * by type.
     */
    data object Search : CommentarySearchUiEvent

    data object LoadMore : CommentarySearchUiEvent

    data object CancelSearch : CommentarySearchUiEvent

    data class IgnoreAccentsChanged(
        val ignoreAccents: Boolean,
    ) : CommentarySearchUiEvent

    data object SelectCurrentModuleMode : CommentarySearchUiEvent

    data class CurrentModuleSelected(
        val abbreviation: String,
    ) : CommentarySearchUiEvent

    data object SelectSelectedModuleMode : CommentarySearchUiEvent

    data object OpenSelectedModulesPicker : CommentarySearchUiEvent

    data object CloseSelectedModulesPicker : CommentarySearchUiEvent

    data class SelectedModulesConfirmed(
        val excludedAbbreviations: List<String>,
    ) : CommentarySearchUiEvent

    data object SelectSetModuleMode : CommentarySearchUiEvent

    data object OpenModuleSetManager : CommentarySearchUiEvent

    data object CloseModuleSetManager : CommentarySearchUiEvent

    data class ModuleSetPreferencesApplied(
        val content: ProfilePrefs,
    ) : CommentarySearchUiEvent

    /**
     * This event, ItemLongClicked and ToggleExpanded all identify an entry only by its Int
     * position rather than by a key.
     */
    data class ItemClicked(
        val index: Int,
    ) : CommentarySearchUiEvent

    data class ItemLongClicked(
        val index: Int,
    ) : CommentarySearchUiEvent

    data class ToggleExpanded(
        val index: Int,
    ) : CommentarySearchUiEvent

    /**
     * mode is a nullable Boolean, so this event can carry three states: true, false or null.
     */
    data class CopyingOnClickChanged(
        val mode: Boolean?,
    ) : CommentarySearchUiEvent

    data object CopyCheckboxLongClick : CommentarySearchUiEvent

    data object ShareSelected : CommentarySearchUiEvent

    data object OpenSearchHistory : CommentarySearchUiEvent

    data object CloseSearchHistory : CommentarySearchUiEvent

    data class HistoryItemSelected(
        val query: String,
    ) : CommentarySearchUiEvent

    data object ClearSearchHistory : CommentarySearchUiEvent

    data object ToggleShowModuleDescriptions : CommentarySearchUiEvent

    data object Close : CommentarySearchUiEvent
}
