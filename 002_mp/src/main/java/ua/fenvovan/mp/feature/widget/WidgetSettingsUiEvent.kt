package ua.fenvovan.mp.feature.widget

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences
import ua.fenvovan.mp.domain.widget.WidgetAnnotationOrder
import ua.fenvovan.mp.domain.widget.WidgetAppearance
import ua.fenvovan.mp.domain.widget.WidgetMode
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * UI events for the widget settings screen.
 */
sealed interface WidgetSettingsUiEvent {
    /** Opens editing for a widget instance:
     *  - [instanceId] the instance being edited, or null;
     *  - [isInitialPlacement] true on a widget's first placement;
     *  - [appearanceSampleComment] the sample comment shown by the
     *    appearance page preview. */
    data class Open(
        val instanceId: String?,
        val androidAppWidgetId: Int? = null,
        val isInitialPlacement: Boolean = false,
        val appearanceSampleComment: String = "",
    ) : WidgetSettingsUiEvent

    /**
     * Events without a payload are data objects, so each is a single shared instance that always
     * compares equal to itself.
     */
    data object Close : WidgetSettingsUiEvent

    data object OpenAppearancePage : WidgetSettingsUiEvent

    data object NavigateBack : WidgetSettingsUiEvent

    data class SetMode(val mode: WidgetMode) : WidgetSettingsUiEvent

    /** Bible module abbreviation. */
    data class SetBibleModule(val abbreviation: String) : WidgetSettingsUiEvent

    /** Book-name module abbreviation (null → default). */
    data class SetBookNameModule(val abbreviation: String?) : WidgetSettingsUiEvent

    /**
     * Carries the new flag value itself rather than a request to toggle it.
     */
    data class SetAbbreviateBookNames(val enabled: Boolean) : WidgetSettingsUiEvent

    /** Number of widget updates per day. */
    data class SetUpdatesPerDay(val count: Int) : WidgetSettingsUiEvent

    /** Path of the profile opened when the widget is tapped. */
    data class SetProfileOnTap(val path: String?) : WidgetSettingsUiEvent

    /**
     * Carries a complete RandomVersePreferences value, not individual fields.
     */
    data class SetRandomVerse(val preferences: RandomVersePreferences) : WidgetSettingsUiEvent

    /** Opens the Book Set selection flow for the editor. */
    data class OpenBookSetFlow(val start: BookSetSelectionFlowStart) : WidgetSettingsUiEvent

    /** Book Set selection flow dismissed without applying. */
    data object CloseBookSetFlow : WidgetSettingsUiEvent

    /** Book Set selection flow applied with its [selection] and [customBookSets]. */
    data class BookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : WidgetSettingsUiEvent

    /** The bound profile's prefs were changed by the Book Set selection flow. */
    data class BookSetProfilePrefsChanged(val profilePrefs: ProfilePrefs) : WidgetSettingsUiEvent

    /** Opens the editor's chapter picker. */
    data object OpenChapterPicker : WidgetSettingsUiEvent

    /**
     * Closes the picker opened by OpenChapterPicker; a chosen chapter is reported separately by
     * ChapterPicked.
     */
    data object DismissChapterPicker : WidgetSettingsUiEvent

    /** A chapter was chosen in the chapter picker. */
    data class ChapterPicked(val reference: BibleReference) : WidgetSettingsUiEvent

    /** Annotation collection/category pickers. */
    data class SetAnnotationCollectionId(val id: String) : WidgetSettingsUiEvent
    /**
     * Category counterpart of the collection event above; the id is a non-null String, so this
     * event cannot express a cleared selection.
     */
    data class SetAnnotationCategoryId(val id: String) : WidgetSettingsUiEvent

    /** Requests per-category annotation usage counts. */
    data object RequestAnnotationCategoryUsageCounts : WidgetSettingsUiEvent

    /**
     * Carries the chosen WidgetAnnotationOrder value as a whole.
     */
    data class SetAnnotationOrder(val order: WidgetAnnotationOrder) : WidgetSettingsUiEvent

    /** Reading plan abbreviation. */
    data class SetReadingPlanAbbreviation(val abbreviation: String) : WidgetSettingsUiEvent

    /**
     * Carries a complete WidgetAppearance value rather than single appearance fields.
     */
    data class SetAppearance(val appearance: WidgetAppearance) : WidgetSettingsUiEvent

    data object Confirm : WidgetSettingsUiEvent

    data object Cancel : WidgetSettingsUiEvent
}
