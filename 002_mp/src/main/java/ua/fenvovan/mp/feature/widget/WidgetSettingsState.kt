/*
 * Holds, as one immutable value, everything the widget settings screen shows: the widget instance,
 * its snapshot and an appearance preview, the current page, pickable Bible modules and profiles,
 * book and chapter choices, annotation categories with their counts, and reading plans.
 */
package ua.fenvovan.mp.feature.widget

import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary
import ua.fenvovan.mp.domain.widget.WidgetInstance
import ua.fenvovan.mp.domain.widget.WidgetSnapshot
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * Defaults give isLoading true, every list empty and every nullable field null, so a freshly built
 * state reports loading with nothing to show; being a data class, later states come from copy with
 * changed fields.
 */
data class WidgetSettingsState(
    val instance: WidgetInstance = WidgetInstance(""),
    val snapshot: WidgetSnapshot? = null,
    val appearancePreview: WidgetSnapshot? = null,
    val isLoading: Boolean = true,
    val isInitialPlacement: Boolean = false,
    val page: WidgetSettingsPage = WidgetSettingsPage.MAIN,
    val bibleModules: List<InstalledModule> = emptyList(),
    val profiles: List<ProfileCatalogEntry> = emptyList(),
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val chapterLabel: String = "",
    val bookSetFlowStart: BookSetSelectionFlowStart? = null,
    val showChapterPicker: Boolean = false,
    val chapterPickerReference: BibleReference? = null,
    val annotationCollectionIds: List<String> = emptyList(),
    val annotationCategories: List<AnnotationCategory> = emptyList(),
    val annotationCountByCategoryId: Map<String, Int>? = null,
    val totalAnnotationCount: Int = 0,
    val readingPlans: List<ReadingPlanSummary> = emptyList(),
)
