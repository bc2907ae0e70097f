package ua.fenvovan.mp.feature.bible.wordusage

import ua.fenvovan.mp.domain.bible.wordusage.WordUsagePercentageBase
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageSource
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * Sealed, so an exhaustive `when` over these events fails to compile until a newly added event
 * gets its own branch.
 */
sealed interface WordUsageStatisticsUiEvent {

    /**
     * The preferences and module arrive together with the opening itself; currentBookNumber may be
     * null.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val moduleAbbreviation: String,
        val currentBookNumber: Int?,
    ) : WordUsageStatisticsUiEvent

    data object Close : WordUsageStatisticsUiEvent

    data class ModuleSelected(val moduleAbbreviation: String) : WordUsageStatisticsUiEvent

    /**
     * Separate from BookSetProfilePrefsChanged, which carries preference changes made inside the
     * book set selection, so a handler can tell the two sources apart.
     */
    data class ProfilePrefsChanged(val profilePrefs: ProfilePrefs) : WordUsageStatisticsUiEvent

    data class SourceSelected(val source: WordUsageSource) : WordUsageStatisticsUiEvent

    data class PercentageBaseSelected(
        val base: WordUsagePercentageBase,
    ) : WordUsageStatisticsUiEvent

    /** Новое значение «Топ N». */
    data class TopChanged(val top: Int) : WordUsageStatisticsUiEvent

    /** Переключатель нормализации словоформ. */
    data class NormalizeWordFormsChanged(val normalize: Boolean) : WordUsageStatisticsUiEvent

    /** Переключатель игнорирования служебных слов. */
    data class IgnoreFunctionWordsChanged(
        val ignore: Boolean,
    ) : WordUsageStatisticsUiEvent

    /** Учитывать ли элемент с ключом [key] в подсчёте. */
    data class ItemCountedChanged(
        val key: String,
        val counted: Boolean,
    ) : WordUsageStatisticsUiEvent

    /** Показывать ли исключённые элементы. */
    data class ShowExcludedChanged(val show: Boolean) : WordUsageStatisticsUiEvent

    /**
     * Paired with CloseStrongNumberShowingSettings.
     */
    data object OpenStrongNumberShowingSettings : WordUsageStatisticsUiEvent

    data object CloseStrongNumberShowingSettings : WordUsageStatisticsUiEvent

    /** Открытие выбора набора книг. */
    data class OpenBookSetFlow(val start: BookSetSelectionFlowStart) : WordUsageStatisticsUiEvent

    /** Закрытие выбора набора книг. */
    data object CloseBookSetFlow : WordUsageStatisticsUiEvent

    /** Применён выбранный набор книг [selection]. */
    data class BookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : WordUsageStatisticsUiEvent

    /** Изменение настроек профиля внутри выбора набора книг. */
    data class BookSetProfilePrefsChanged(val profilePrefs: ProfilePrefs) : WordUsageStatisticsUiEvent

    data object Stop : WordUsageStatisticsUiEvent

    /** Нажатие на элемент статистики с ключом [key]. */
    data class ItemClicked(val key: String) : WordUsageStatisticsUiEvent

    /** Закрытие диалога выбора темы без выбора. */
    data object DismissTopicCandidates : WordUsageStatisticsUiEvent

    /** Выбор темы [topic] в модуле [moduleAbbreviation]. */
    data class TopicCandidatePicked(
        val moduleAbbreviation: String,
        val topic: String,
    ) : WordUsageStatisticsUiEvent

    /**
     * Close, Stop and Dismiss carry no data, so handlers can tell them apart by type alone.
     */
    data object Dismiss : WordUsageStatisticsUiEvent
}
