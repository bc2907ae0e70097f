/*
 * Defines the closed set of overlay requests for the workspace, one variant per overlay, and each
 * variant carries only the arguments needed to open it. Variants with no parameters are data
 * objects, so a single shared instance stands for them. Variants with parameters are data classes,
 * and their defaults let call sites leave out optional arguments. Because the interface is sealed,
 * a `when` over a `WorkspaceOverlay` can cover every variant without an `else` branch. The
 * companion maps a Bible window feature id string to the overlay that holds that feature's
 * settings.
 */
package ua.fenvovan.mp.workspace.overlay

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.annotation.AnnotationBibleCreateRequest
import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseRequest
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseRequest
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseRequest
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.module.ModuleManagementDirection
import ua.fenvovan.mp.feature.subheading.SubheadingsRequest
import ua.fenvovan.mp.workspace.contentscale.WorkspaceContentScaleFocus

/**
 * Data classes give value equality, so two requests built from the same arguments compare equal.
 * `copy()` can change one argument and keep the rest.
 */
sealed interface WorkspaceOverlay {
    data class ModuleSelection(val windowId: String, val kind: ModuleKind) : WorkspaceOverlay
    /**
     * Leaving out `forWordPronunciationPin` yields `false`, so `PositionSelection("w1")` equals
     * `PositionSelection("w1", false)`.
     */
    data class PositionSelection(
        val windowId: String,
        val forWordPronunciationPin: Boolean = false,
    ) : WorkspaceOverlay
    data class PositionEntry(val windowId: String) : WorkspaceOverlay
    data class StrongNumberUsage(val topic: String) : WorkspaceOverlay
    /**
     * Both parameters have defaults, so `BibleSearch()` is valid and equals `BibleSearch("",
     * false)`.
     */
    data class BibleSearch(val initialQuery: String = "", val openSettings: Boolean = false) : WorkspaceOverlay
    /**
     * An empty `moduleAbbreviation` is the default value and is distinct from any non-empty
     * abbreviation a caller passes.
     */
    data class CommentarySearch(
        val windowId: String,
        val initialQuery: String = "",
        val moduleAbbreviation: String = "",
    ) : WorkspaceOverlay
    data class DictionarySearch(val windowId: String, val initialQuery: String = "") : WorkspaceOverlay
    data class DictionaryTopicLookup(val windowId: String, val initialQuery: String = "") : WorkspaceOverlay
    /**
     * A null `bookSetOverride` is the default, so `Remarks()` carries no `BookSetSelection` at
     * all.
     */
    data class Remarks(val bookSetOverride: BookSetSelection? = null) : WorkspaceOverlay
    data class Annotations(val openListSettings: Boolean = false) : WorkspaceOverlay
    data object ReadingPlaces : WorkspaceOverlay
    data class FavoriteItems(val kind: FavoriteKind) : WorkspaceOverlay
    data object ReadingPlans : WorkspaceOverlay
    /**
     * `initialPassageId` is nullable and defaults to null, while `openSelectedPreview` is a
     * separate flag that defaults to false.
     */
    data class Memorize(
        val initialPassageId: String? = null,
        val openSelectedPreview: Boolean = false,
    ) : WorkspaceOverlay
    data object Dashboard : WorkspaceOverlay
    data object Profiles : WorkspaceOverlay
    /**
     * Every field is optional, so `WidgetSettings()` with both ids null and `isInitialPlacement`
     * false is a valid value.
     */
    data class WidgetSettings(
        val instanceId: String? = null,
        val androidAppWidgetId: Int? = null,
        val isInitialPlacement: Boolean = false,
    ) : WorkspaceOverlay
    data object BookAbbreviations : WorkspaceOverlay
    data class VersesInDifferentModules(val request: VersesInDifferentModulesRequest) :
        WorkspaceOverlay
    data class CrossReferencesForVerse(val request: CrossReferencesForVerseRequest) :
        WorkspaceOverlay
    data class AnnotationsForVerse(val request: AnnotationsForVerseRequest) : WorkspaceOverlay
    /**
     * A null `editingAnnotationId` is the default, and it is the only field that separates one
     * editor request from another with the same `request`.
     */
    data class AnnotationBibleEditor(
        val request: AnnotationBibleCreateRequest,
        val editingAnnotationId: String? = null,
    ) : WorkspaceOverlay
    data class CommentaryForVerse(val request: CommentaryForVerseRequest) : WorkspaceOverlay
    data class DictionaryTopicCandidates(val request: DictionaryTopicCandidatesRequest) :
        WorkspaceOverlay
    data class Subheadings(val request: SubheadingsRequest) : WorkspaceOverlay
    data class SubheadingsSettings(val moduleAbbreviation: String) : WorkspaceOverlay
    data object WorkspaceSettings : WorkspaceOverlay
    data object Troubleshoot : WorkspaceOverlay
    data object Help : WorkspaceOverlay
    /**
     * The staged files are kept as string pairs exactly as given. The null session id and empty
     * list defaults let `Import()` be built with nothing preloaded.
     */
    data class Import(
        val preloadedSessionId: String? = null,
        val preloadedStagedFiles: List<Pair<String, String>> = emptyList(),
    ) : WorkspaceOverlay
    data object Export : WorkspaceOverlay
    data object CloudSync : WorkspaceOverlay
    data class AppearanceStyle(
        val initialStyleName: String? = null,
        val startInEdit: Boolean = false,
        val restoreEditView: Boolean = false,
    ) : WorkspaceOverlay
    data object AppearanceStyleAutoSelect : WorkspaceOverlay
    /**
     * Omitting `focus` selects `WorkspaceContentScaleFocus.BIBLE`.
     */
    data class WorkspaceContentScale(
        val windowId: String,
        val focus: WorkspaceContentScaleFocus = WorkspaceContentScaleFocus.BIBLE,
    ) : WorkspaceOverlay
    data class RandomVerse(val windowId: String) : WorkspaceOverlay
    /**
     * `bookNumber` is a plain `Int` with no range check here, so any value can be stored.
     */
    data class BibleModuleIntroduction(val windowId: String, val bookNumber: Int) : WorkspaceOverlay
    data class WordUsageStatistics(val windowId: String) : WorkspaceOverlay
    /**
     * Both fields default to null, so `ModuleManagement()` names no module kind and no direction.
     */
    data class ModuleManagement(
        val focusKind: ModuleKind? = null,
        val initialDirection: ModuleManagementDirection? = null,
    ) : WorkspaceOverlay
    data class StyleSelection(
        val windowId: String,
        val inDialog: Boolean = false,
        val canAutoApplyLast: Boolean = false,
    ) : WorkspaceOverlay
    data class BibleWindowFeatures(val windowId: String) : WorkspaceOverlay
    data object VersesSharingSettings : WorkspaceOverlay
    data object CrossReferencesInBibleTextModulesPicker : WorkspaceOverlay
    data object CrossReferencesInDedicatedWindowModulesPicker : WorkspaceOverlay
    data object CommentariesInBibleTextModulesPicker : WorkspaceOverlay
    data object StrongNumberShowingSettings : WorkspaceOverlay
    data object InterlinearRowsSettings : WorkspaceOverlay
    data class SingleChapterModeSettings(val windowId: String) : WorkspaceOverlay
    data object WindowArrangement : WorkspaceOverlay
    data object BibleWindowControlButtons : WorkspaceOverlay
    data object CommentaryWindowControlButtons : WorkspaceOverlay
    data object DictionaryWindowControlButtons : WorkspaceOverlay
    data object NoteWindowControlButtons : WorkspaceOverlay
    data object NoteFormattingControlButtons : WorkspaceOverlay
    /**
     * `folderRelativePath` defaults to an empty string, whereas `currentNoteRelativePath` defaults
     * to null, so the two absent cases are represented differently.
     */
    data class NotesSelect(
        val windowId: String,
        val folderRelativePath: String = "",
        val currentNoteRelativePath: String? = null,
    ) : WorkspaceOverlay
    data class NotesSearch(
        val windowId: String,
        val initialQuery: String = "",
        val folderRelativePath: String = "",
    ) : WorkspaceOverlay
    /**
     * `submode` has no default, so every request must name a `BibleActionModeSubmode`.
     */
    data class BibleActionModeButtons(val submode: BibleActionModeSubmode) : WorkspaceOverlay

    /**
     * `bibleWindowFeatureSettings` matches `featureId` against exact string literals, so an
     * unknown id or a differently cased one such as "Interlinear" returns null. Only two branches
     * use the extra arguments: "single_chapter" with `windowId` "w1" gives
     * `SingleChapterModeSettings("w1")`, and "subheadings" wraps `moduleAbbreviation`. The other
     * four branches ignore both arguments and return shared data objects.
     */
    companion object {
        // Settings overlay for a Bible window feature, or null if the feature has none.
        fun bibleWindowFeatureSettings(
            featureId: String,
            windowId: String,
            moduleAbbreviation: String,
        ): WorkspaceOverlay? = when (featureId) {
            "cross_references" -> CrossReferencesInBibleTextModulesPicker
            "commentary_links" -> CommentariesInBibleTextModulesPicker
            "strong_numbers" -> StrongNumberShowingSettings
            "interlinear" -> InterlinearRowsSettings
            "single_chapter" -> SingleChapterModeSettings(windowId)
            "subheadings" -> SubheadingsSettings(moduleAbbreviation)
            else -> null
        }
    }
}
