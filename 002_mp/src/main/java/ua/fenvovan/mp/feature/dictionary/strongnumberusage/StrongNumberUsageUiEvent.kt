/*
 * Defines the closed set of UI events for the Strong number usage screen, each a subtype of one
 * sealed interface. Open supplies the starting data in one object: profile preferences, the topic,
 * the current module and reference, appearance, share subject and UI language. The later events
 * either wrap a single new value or are payload-free data objects that only name an action.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

/**
 * Being sealed, every subtype is known at compile time, so a when over this type can be exhaustive
 * without an else branch; adding an event makes such when expressions fail to compile until the
 * new case is handled.
 */
sealed interface StrongNumberUsageUiEvent {
    /**
     * currentBibleReference is nullable, so Open can be sent with no reference set, while every
     * other field must be supplied.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val strongTopic: String,
        val currentBibleModuleAbbreviation: String,
        val currentBibleReference: BibleReference?,
        val appearance: StrongNumberUsageAppearance,
        val shareSubject: String,
        val uiLanguageCode: String,
    ) : StrongNumberUsageUiEvent

    data object Close : StrongNumberUsageUiEvent
    /**
     * ProfilePrefsChanged and BookSetProfileContentChanged both carry a ProfilePrefs, but they are
     * distinct types, so a receiver can tell the two apart.
     */
    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : StrongNumberUsageUiEvent
    data class SyncVersesSharingPreferences(val preferences: VersesSharingPreferences) : StrongNumberUsageUiEvent
    data class AppearanceChanged(val appearance: StrongNumberUsageAppearance) : StrongNumberUsageUiEvent
    data class BookSetProfileContentChanged(val content: ProfilePrefs) : StrongNumberUsageUiEvent
    data class BookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : StrongNumberUsageUiEvent

    data object OpenBookSetSelector : StrongNumberUsageUiEvent
    data object OpenIndividualBooks : StrongNumberUsageUiEvent
    data object CloseBookSetFlow : StrongNumberUsageUiEvent
    data class ModuleSelected(val abbreviation: String) : StrongNumberUsageUiEvent
    data object OpenBibleModuleDownload : StrongNumberUsageUiEvent
    /**
     * selectionAction is a nullable Boolean, giving three distinct cases (true, false, null)
     * alongside the item index.
     */
    data class ItemAction(
        val index: Int,
        val selectionAction: Boolean?,
    ) : StrongNumberUsageUiEvent

    /**
     * copyingOnClick is nullable as well, so null is a separate value from true and false.
     */
    data class CopyingOnClickChanged(val copyingOnClick: Boolean?) : StrongNumberUsageUiEvent
    data object CopyCheckboxLongClick : StrongNumberUsageUiEvent
    data object ShareSelected : StrongNumberUsageUiEvent
    data object OpenShareSettings : StrongNumberUsageUiEvent
    data object CloseShareSettings : StrongNumberUsageUiEvent
    data class ShareSettingsApplied(val preferences: VersesSharingPreferences) : StrongNumberUsageUiEvent
    data class SummaryHyperlinkClicked(val href: String) : StrongNumberUsageUiEvent
    data object ToggleSummary : StrongNumberUsageUiEvent
    data object OpenOtherTranslations : StrongNumberUsageUiEvent
    data object OpenTopicEditor : StrongNumberUsageUiEvent
    data object CloseTopicEditor : StrongNumberUsageUiEvent
    data object ClearEntryHistory : StrongNumberUsageUiEvent
    data class TopicEdited(val topic: String) : StrongNumberUsageUiEvent
    /**
     * Unlike the Toggle events below, this one carries the target Boolean, so sending it twice
     * gives the same result.
     */
    data class StrongNumberUsageByAndChanged(val byAnd: Boolean) : StrongNumberUsageUiEvent
    /**
     * The Toggle events carry no value, so their result depends on the receiver's current state,
     * and sending one twice flips the setting back.
     */
    data object ToggleSingleNearestWord : StrongNumberUsageUiEvent
    data object ToggleUseMorphology : StrongNumberUsageUiEvent
    data object ToggleSortSummaryAlphabetically : StrongNumberUsageUiEvent
    data object ToggleSortSummaryByMorphologyFirst : StrongNumberUsageUiEvent
    data object ToggleSummaryInColumn : StrongNumberUsageUiEvent
    data object ToggleCopyWithStrongNumbers : StrongNumberUsageUiEvent
    data object ToggleShowExplanations : StrongNumberUsageUiEvent
    data object NavigateLexiconBack : StrongNumberUsageUiEvent
    data object NavigateLexiconForward : StrongNumberUsageUiEvent
    /**
     * index names a position in the lexicon history, while NavigateLexiconBack and
     * NavigateLexiconForward move one step relative to the current entry.
     */
    data class NavigateLexiconToHistoryIndex(val index: Int) : StrongNumberUsageUiEvent
    data class LexiconHyperlinkClicked(val href: String) : StrongNumberUsageUiEvent
    data object CloseLexiconModuleMenu : StrongNumberUsageUiEvent
    data class LexiconModuleSelected(val abbreviation: String) : StrongNumberUsageUiEvent
}
