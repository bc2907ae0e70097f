/*
 * Defines the closed set of events for the Bible search screen as one sealed interface, so a
 * consumer can match them with an exhaustive when and the compiler flags any unhandled case.
 * Events that carry data are data classes, whose fields take part in equality, hashing and copy.
 * Events without data are data objects, one shared instance each. Open supplies the starting
 * profile, module and reference context. Later events such as ProfilePrefsChanged or
 * BookSetApplied carry whole ProfilePrefs values rather than single changed fields.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleSearchSettings
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

sealed interface BibleSearchUiEvent {
    /**
     * currentBibleReference may be null and initialQuery may be omitted thanks to its default;
     * every other field must be supplied by the sender.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val currentModuleAbbreviation: String,
        val currentBibleReference: BibleReference?,
        val keepAliveNotificationMessage: String,
        val shareSubject: String,
        val initialQuery: String = "",
    ) : BibleSearchUiEvent

    data class SyncDisplayOptions(val options: BibleSearchResultDisplayOptions) : BibleSearchUiEvent

    data class SyncVersesSharingPreferences(val preferences: VersesSharingPreferences) : BibleSearchUiEvent

    data object Close : BibleSearchUiEvent

    data class QueryChanged(val text: String) : BibleSearchUiEvent

    data class SearchSettingsChanged(val settings: BibleSearchSettings) : BibleSearchUiEvent

    data class SearchingAllWordHighlightColorsChanged(val enabled: Boolean) : BibleSearchUiEvent

    data class SearchingAllWordUnderlineColorsChanged(val enabled: Boolean) : BibleSearchUiEvent

    data class SearchingAllWordUnderlineTypesChanged(val enabled: Boolean) : BibleSearchUiEvent

    data class SearchingUnderlineColorAndStyleTogetherChanged(val enabled: Boolean) : BibleSearchUiEvent

    /**
     * As a Set, the value holds each index at most once, and the Set type itself promises no
     * iteration order.
     */
    data class SearchWordHighlightColorIndexesChanged(val indexes: Set<Int>) : BibleSearchUiEvent

    data class SearchWordUnderlineColorIndexesChanged(val indexes: Set<Int>) : BibleSearchUiEvent

    data class SearchWordUnderlineTypeIndexesChanged(val indexes: Set<Int>) : BibleSearchUiEvent

    data object Search : BibleSearchUiEvent

    data object LoadMore : BibleSearchUiEvent

    data object CancelSearch : BibleSearchUiEvent

    data class ScrollIndexChanged(val index: Int) : BibleSearchUiEvent

    /**
     * mode is a nullable Boolean, so this event can carry three distinct values: true, false and
     * null.
     */
    data class CopyingOnClickChanged(val mode: Boolean?) : BibleSearchUiEvent

    /**
     * selectionAction is nullable and so has three possible values; useCurrentModule is false
     * unless the sender sets it.
     */
    data class ResultItemAction(
        val index: Int,
        val selectionAction: Boolean?,
        val useCurrentModule: Boolean = false,
    ) : BibleSearchUiEvent

    data object CopyCheckboxLongClick : BibleSearchUiEvent

    data object ShareSelected : BibleSearchUiEvent

    data object OpenShareSettings : BibleSearchUiEvent

    data object CloseShareSettings : BibleSearchUiEvent

    data class ShareSettingsApplied(val preferences: VersesSharingPreferences) : BibleSearchUiEvent

    data object CopyReferences : BibleSearchUiEvent

    data object OpenSettings : BibleSearchUiEvent

    data object CloseSettings : BibleSearchUiEvent

    data object OpenHighlightSettings : BibleSearchUiEvent

    data object CloseHighlightSettings : BibleSearchUiEvent

    data object OpenSearchHistory : BibleSearchUiEvent

    data object CloseSearchHistory : BibleSearchUiEvent

    data class HistoryItemSelected(val query: String) : BibleSearchUiEvent

    data object ClearSearchHistory : BibleSearchUiEvent

    data object SelectCurrentModuleMode : BibleSearchUiEvent

    data class CurrentModuleSelected(val abbreviation: String) : BibleSearchUiEvent

    data object SelectSelectedModuleMode : BibleSearchUiEvent

    data object OpenSelectedModulesPicker : BibleSearchUiEvent

    data object CloseSelectedModulesPicker : BibleSearchUiEvent

    /**
     * Unlike the index Sets above, this List keeps order and can hold the same abbreviation more
     * than once.
     */
    data class SelectedModulesConfirmed(val excludedAbbreviations: List<String>) : BibleSearchUiEvent

    data object SelectSetModuleMode : BibleSearchUiEvent

    data object OpenModuleSetManager : BibleSearchUiEvent

    data object CloseModuleSetManager : BibleSearchUiEvent

    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : BibleSearchUiEvent

    /**
     * Carries the same payload type as ProfilePrefsChanged; being a separate type lets a when
     * branch tell the two sources apart.
     */
    data class ModuleSetPreferencesApplied(val profilePrefs: ProfilePrefs) : BibleSearchUiEvent

    data object OpenBookSetSelector : BibleSearchUiEvent

    data object OpenIndividualBooks : BibleSearchUiEvent

    data object CloseBookSetFlow : BibleSearchUiEvent

    /**
     * The selection and the ProfilePrefs arrive together in one event, so a handler receives both
     * values in the same step.
     */
    data class BookSetApplied(
        val selection: BookSetSelection,
        val profilePrefs: ProfilePrefs,
    ) : BibleSearchUiEvent

    data object OpenOtherTranslations : BibleSearchUiEvent
}
