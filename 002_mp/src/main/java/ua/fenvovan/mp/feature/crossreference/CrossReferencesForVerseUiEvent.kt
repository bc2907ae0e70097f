package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

/**
 * Sealed, so every event is declared in this file. A `when` that must cover all events stops
 * compiling when a subtype is added, so handlers have to be updated along with it.
 */
sealed interface CrossReferencesForVerseUiEvent {
    data class Open(
        val request: CrossReferencesForVerseRequest,
        val profilePrefs: ProfilePrefs,
        val copyingSetId: String,
        val sharingSetId: String,
        val shareSubject: String,
    ) : CrossReferencesForVerseUiEvent
    /**
     * Carries a whole ProfilePrefs value rather than a change, so it can stand in for the one
     * given with Open.
     */
    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : CrossReferencesForVerseUiEvent
    data object Close : CrossReferencesForVerseUiEvent
    /**
     * mode is nullable, so handlers must treat null as a third case separate from true and false.
     */
    data class CopyingOnClickChanged(val mode: Boolean?) : CrossReferencesForVerseUiEvent
    data object CopyCheckboxLongClick : CrossReferencesForVerseUiEvent
    data object ShareSelected : CrossReferencesForVerseUiEvent
    data object CopyReferences : CrossReferencesForVerseUiEvent

    /** Открыть / закрыть экран настроек шаринга. */
    data object OpenShareSettings : CrossReferencesForVerseUiEvent
    data object CloseShareSettings : CrossReferencesForVerseUiEvent
    /** Применить настройки шаринга. */
    data class ShareSettingsApplied(val preferences: VersesSharingPreferences) : CrossReferencesForVerseUiEvent

    data class ItemAction(
        val index: Int,
        /** Действие с выделением элемента; может быть null. */
        val selectionAction: Boolean?,
    ) : CrossReferencesForVerseUiEvent

    /** Тап по исходному стиху. */
    data object SourceVerseClick : CrossReferencesForVerseUiEvent

    /**
     * Carries the full current text rather than an edit. An empty string is a valid value.
     */
    data class FilterTextChanged(val text: String) : CrossReferencesForVerseUiEvent
    data class SortedByRelevanceChanged(val sortedByRelevance: Boolean) : CrossReferencesForVerseUiEvent

    /** Открыть селектор набора книг. */
    data object OpenBookSetSelector : CrossReferencesForVerseUiEvent
    /** Открыть выбор отдельных книг. */
    data object OpenIndividualBooks : CrossReferencesForVerseUiEvent
    /** Закрыть селектор книг. */
    data object CloseBookSetFlow : CrossReferencesForVerseUiEvent
    /** Применить выбранный набор книг вместе с пользовательскими наборами. */
    data class BookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : CrossReferencesForVerseUiEvent

    /** Открыть выбор модулей для этого окна. */
    data object OpenModulesForWindow : CrossReferencesForVerseUiEvent
    /** Открыть модули в тексте Библии. */
    data object OpenModulesInBibleText : CrossReferencesForVerseUiEvent
    /** Подтвердить выбор модулей: список сокращений исключённых модулей. */
    data class ModulesPickerConfirmed(val excludedAbbreviations: List<String>) : CrossReferencesForVerseUiEvent
    /** Закрыть выбор модулей без подтверждения. */
    data object ModulesPickerDismissed : CrossReferencesForVerseUiEvent
}
