/*
 * Declares the closed set of events for the dictionary search screen: a data class for each event
 * that carries values and a data object for each action with no arguments. Because the interface
 * is sealed, a `when` expression over DictionarySearchUiEvent can list every case without an else
 * branch. Adding an event then makes any such expression that lacks the new case fail to compile.
 */
package ua.fenvovan.mp.feature.dictionary.search

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface DictionarySearchUiEvent {
    /**
     * Open carries the full profile preferences and a current module abbreviation. initialQuery
     * and keepAliveNotificationMessage default to empty strings, so callers may leave them out.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val currentModuleAbbreviation: String,
        val initialQuery: String = "",
        val keepAliveNotificationMessage: String = "",
    ) : DictionarySearchUiEvent
    data class ProfilePrefsChanged(val content: ProfilePrefs) : DictionarySearchUiEvent
    data class QueryChanged(val query: String) : DictionarySearchUiEvent
    data object Search : DictionarySearchUiEvent
    data object LoadMore : DictionarySearchUiEvent
    data object CancelSearch : DictionarySearchUiEvent
    data class IgnoreAccentsChanged(val ignoreAccents: Boolean) : DictionarySearchUiEvent
    data class TopicsOnlyChanged(val topicsOnly: Boolean) : DictionarySearchUiEvent
    data class FromBeginningChanged(val fromBeginning: Boolean) : DictionarySearchUiEvent
    data class ShowArticlesChanged(val showArticles: Boolean) : DictionarySearchUiEvent
    data class FirstLetterSelected(val letter: String) : DictionarySearchUiEvent
    data object SelectCurrentModuleMode : DictionarySearchUiEvent
    data class CurrentModuleSelected(val abbreviation: String) : DictionarySearchUiEvent
    data object SelectSelectedModuleMode : DictionarySearchUiEvent
    data object OpenSelectedModulesPicker : DictionarySearchUiEvent
    data object CloseSelectedModulesPicker : DictionarySearchUiEvent
    /**
     * The confirmed selection arrives as the abbreviations to exclude, not the ones that were
     * chosen.
     */
    data class SelectedModulesConfirmed(val excludedAbbreviations: List<String>) : DictionarySearchUiEvent
    data object SelectSetModuleMode : DictionarySearchUiEvent
    data object OpenModuleSetManager : DictionarySearchUiEvent
    data object CloseModuleSetManager : DictionarySearchUiEvent
    data class ModuleSetPreferencesApplied(val content: ProfilePrefs) : DictionarySearchUiEvent
    /**
     * Item events identify an entry by Int index alone, so the index is meaningful only against
     * the item list the receiver holds when the event arrives.
     */
    data class ItemClicked(val index: Int) : DictionarySearchUiEvent
    data class ItemLongClicked(val index: Int) : DictionarySearchUiEvent
    data class ToggleExpanded(val index: Int) : DictionarySearchUiEvent
    /**
     * mode is a nullable Boolean, so this event can carry three distinct values rather than two.
     */
    data class CopyingOnClickChanged(val mode: Boolean?) : DictionarySearchUiEvent
    data object CopyCheckboxLongClick : DictionarySearchUiEvent
    data object ShareSelected : DictionarySearchUiEvent
    data object OpenSearchHistory : DictionarySearchUiEvent
    data object CloseSearchHistory : DictionarySearchUiEvent
    data class HistoryItemSelected(val query: String) : DictionarySearchUiEvent
    data object ClearSearchHistory : DictionarySearchUiEvent
    data object ToggleShowModuleDescriptions : DictionarySearchUiEvent
    data object Close : DictionarySearchUiEvent
}
