/*
 * Defines, as a sealed interface, the closed set of events the dictionary topic lookup screen can
 * receive, so a `when` expression over them can be exhaustive without an `else` branch. Events
 * carry only plain values: preferences, query text, module abbreviations, flags and list indices.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface DictionaryTopicLookupUiEvent {
    /**
     * Both trailing fields default to an empty string, so a caller can open the screen with only
     * the preferences and the current module abbreviation.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val currentModuleAbbreviation: String,
        val initialQuery: String = "",
        val keepAliveNotificationMessage: String = "",
    ) : DictionaryTopicLookupUiEvent

    data class ProfilePrefsChanged(val content: ProfilePrefs) : DictionaryTopicLookupUiEvent
    data class QueryChanged(val query: String) : DictionaryTopicLookupUiEvent
    data object Search : DictionaryTopicLookupUiEvent
    data object LoadMore : DictionaryTopicLookupUiEvent
    data object CancelSearch : DictionaryTopicLookupUiEvent
    data class FromBeginningChanged(val fromBeginning: Boolean) : DictionaryTopicLookupUiEvent
    data object SelectCurrentModuleMode : DictionaryTopicLookupUiEvent
    data class CurrentModuleSelected(val abbreviation: String) : DictionaryTopicLookupUiEvent
    data object SelectSelectedModuleMode : DictionaryTopicLookupUiEvent
    data object OpenSelectedModulesPicker : DictionaryTopicLookupUiEvent
    data object CloseSelectedModulesPicker : DictionaryTopicLookupUiEvent
    /**
     * Carries the abbreviations left out rather than those chosen, so an empty list excludes no
     * module.
     */
    data class SelectedModulesConfirmed(val excludedAbbreviations: List<String>) : DictionaryTopicLookupUiEvent
    data object SelectSetModuleMode : DictionaryTopicLookupUiEvent
    data object OpenModuleSetManager : DictionaryTopicLookupUiEvent
    data object CloseModuleSetManager : DictionaryTopicLookupUiEvent
    data class ModuleSetPreferencesApplied(val content: ProfilePrefs) : DictionaryTopicLookupUiEvent
    data class ItemClicked(val index: Int) : DictionaryTopicLookupUiEvent
    /**
     * Carries both a group position and an abbreviation, so a click names one module inside one
     * group rather than a whole row.
     */
    data class ModuleAbbreviationClicked(
        val groupIndex: Int,
        val moduleAbbreviation: String,
    ) : DictionaryTopicLookupUiEvent
    data class ItemLongClicked(val index: Int) : DictionaryTopicLookupUiEvent
    data class ToggleExpanded(val index: Int) : DictionaryTopicLookupUiEvent
    /**
     * The mode is a nullable Boolean, so null can be sent as a third value besides true and false.
     */
    data class CopyingOnClickChanged(val mode: Boolean?) : DictionaryTopicLookupUiEvent
    data object CopyCheckboxLongClick : DictionaryTopicLookupUiEvent
    data object ShareSelected : DictionaryTopicLookupUiEvent
    data object OpenSearchHistory : DictionaryTopicLookupUiEvent
    data object CloseSearchHistory : DictionaryTopicLookupUiEvent
    data class HistoryItemSelected(val query: String) : DictionaryTopicLookupUiEvent
    data object ClearSearchHistory : DictionaryTopicLookupUiEvent
    data object ToggleShowModuleDescriptions : DictionaryTopicLookupUiEvent
    data object Close : DictionaryTopicLookupUiEvent
}
