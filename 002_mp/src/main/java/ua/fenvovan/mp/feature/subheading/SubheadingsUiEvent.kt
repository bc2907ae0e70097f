/*
 * Declares the closed set of events that the subheadings feature can receive, covering opening and
 * closing, settings toggles, the book-set and module choices, and expanding or collapsing books.
 * Because the interface is sealed, a `when` over these events can be exhaustive without an `else`
 * branch. Events without a payload are `data object`s, and events that carry values are data
 * classes.
 */
package ua.fenvovan.mp.feature.subheading

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface SubheadingsUiEvent {
    /**
     * The request and the current profile prefs arrive together in this one event.
     */
    data class Open(val request: SubheadingsRequest, val profilePrefs: ProfilePrefs) : SubheadingsUiEvent
    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : SubheadingsUiEvent
    data object Close : SubheadingsUiEvent
    data class ItemClick(val item: SubheadingItem) : SubheadingsUiEvent
    data class FilterTextChanged(val text: String) : SubheadingsUiEvent
    data object OpenSettings : SubheadingsUiEvent
    data object CloseSettings : SubheadingsUiEvent
    data object OpenBookSetSelector : SubheadingsUiEvent
    data object OpenIndividualBooks : SubheadingsUiEvent
    data object CloseBookSetFlow : SubheadingsUiEvent

    /**
     * The chosen selection travels with the full list of custom book sets.
     */
    data class BookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : SubheadingsUiEvent

    data class ToggleMatchingLanguageOnly(val enabled: Boolean) : SubheadingsUiEvent
    data class ToggleBuiltinReplacing(val enabled: Boolean) : SubheadingsUiEvent
    data class ToggleShowSubheadings(val enabled: Boolean) : SubheadingsUiEvent
    /**
     * Delivers the excluded abbreviations and the Bible language together as one confirmation.
     */
    data class ModulesConfirmed(
        val excludedAbbreviations: List<String>,
        val bibleLanguage: String,
    ) : SubheadingsUiEvent

    data object ExpandAll : SubheadingsUiEvent
    data object CollapseAll : SubheadingsUiEvent
    /**
     * Identifies the book only by its `Int` book number.
     */
    data class ToggleBookExpansion(val bookNumber: Int) : SubheadingsUiEvent
    data object ScrollToBookConsumed : SubheadingsUiEvent
}
