package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.di.VersesSharingFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.bible.BibleMarkupToolPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.InterlinearRowsSettings
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.profile.bible.SingleChapterModeSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes
import ua.fenvovan.mp.domain.profile.commentary.CommentaryInBibleTextPreferences
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingViewModel
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest

internal data class BibleWindowHostConfig(
    val controlPanelPlacement: ControlPanelPlacement = ControlPanelPlacement.BOTTOM,
    val controlPanelAutoHide: Boolean = true,
    val smoothScrollDurationMs: Int = 200,
    val screenQuartersTapActions: ScreenQuartersTapActions = ScreenQuartersTapActions.DEFAULT,
    val bibleWindowTapAction: BibleWindowTapAction = BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP,
    val lookupTappedAncillaryWindowWords: Boolean = true,
    val scrollByTapOffWhenStrongNumbersShown: Boolean = true,
    val bibleWordActions: BibleWordActionSettings = BibleWordActionSettings.DEFAULT,
    val recognizeGestures: Boolean = true,
    val longTouchStartsSelection: Boolean = true,
    val pinchChangesContentScale: Boolean = true,
    val openingInBalloonFootnote: Boolean = true,
    val openingInBalloonCommentary: Boolean = true,
    val showControlButtonsUnderBalloon: Boolean = false,
    val isBibleWindowMaximized: Boolean = false,
    val hasCommentaryWindow: Boolean = false,
    val hasShownDictionaryWindow: Boolean = false,
    val hasShownLexiconWindow: Boolean = false,
    val shownDictionaryWindowCount: Int = 0,
    val firstShownDictionaryStrongLexiconMode: Boolean = false,
    val firstShownDictionaryModuleAbbreviation: String = "",
    /** Abbreviation of the first shown lexicon module when Strong mode aggregates multiple lexicon windows. */
    val firstShownLexiconModuleAbbreviation: String = "",
    /** Dictionary article lookup still waiting to be resolved; null when nothing is pending. */
    val pendingLazyDictionaryFaceResolve: PendingLazyDictionaryFaceResolve? = null,
    /** Whether word forms are still awaited before the dictionary article can be shown. */
    val pendingAwaitWordFormsThenDictionaryFace: Boolean = false,
    val strongNumberShowingSettings: StrongNumberShowingSettings = StrongNumberShowingSettings.DEFAULT,
    val interlinearRows: InterlinearRowsSettings = InterlinearRowsSettings.DEFAULT,
    /** Abbreviation of the current lexicon module. */
    val currentLexiconAbbreviation: String = "",
    /** Abbreviation of the current non-Strong dictionary module. */
    val currentDictionaryAbbreviation: String = "",
    val preferredDictionariesByLanguage: Map<String, String> = emptyMap(),
    val copyingTappedWordToClipboard: Boolean = false,
    /** Effective shown-feature toggles for this window. */
    val shownFeatures: BibleShownFeatures = BibleShownFeatures.DEFAULT,
    /** Toggles the Features menu renders its checkboxes from; defaults to [shownFeatures]. */
    val menuShownFeatures: BibleShownFeatures = shownFeatures,
    val shownFeaturesApplyImmediately: Boolean = false,
    val shownFeaturesFlushRequestId: Long = 0L,
    val crossReferencesInBibleTextFilter: CrossReferenceInBibleTextFilter = CrossReferenceInBibleTextFilter.DEFAULT,
    /** “Commentary in Bible text” preferences. */
    val commentaryInBibleText: CommentaryInBibleTextPreferences = CommentaryInBibleTextPreferences.DEFAULT,
    val crossReferencesSortedByRelevance: Boolean = true,
    val crossReferencesContentReloadRequestId: Long = 0L,
    /** Active annotation collection for this window (from the Annotations dialog); its notes are marked in the text. */
    val activeAnnotationCollection: String = "main",
    /** Selected annotations category; `"all"` by default. */
    val annotationCategoryId: String = "all",
    val annotationsContentReloadRequestId: Long = 0L,
    /** Bumped to make the Bible view reload after versification changes. */
    val versificationContentReloadRequestId: Long = 0L,
    val subheadingsMatchingLanguageOnly: Boolean = true,
    /** When true, built-in subheadings replace the ones from other sources. */
    val subheadingsBuiltinReplacingOthers: Boolean = true,
    val subheadingsExcludedByLanguage: Map<String, List<String>> = emptyMap(),
    val overflowMenuOpen: Boolean = false,
    val buttonOverflowOpen: Boolean = false,
    val featuresMenuOpen: Boolean = false,
    /** True for the current workspace: initial chapter load only runs while this window belongs to it. */
    val workspaceActiveForChapterLoading: Boolean = true,
    /** Bumped when the host rebuilds its view models. */
    val viewModelEpoch: Long = 0L,
    /** Commentary article to show in a balloon, or null. */
    val commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest? = null,
    val dictionaryArticleBalloonRequests: List<DictionaryArticleBalloonRequest> = emptyList(),
    /** True when the commentary balloon is shown over the dictionary balloons. */
    val commentaryOverDictionaryBalloon: Boolean = false,
    val footnoteBalloonBackEnabled: Boolean = false,
    val moduleHtmlArticleBalloonDependencies: ModuleHtmlArticleBalloonHostDependencies? = null,
    val fingerSubmodes: BibleActionModeFingerSubmodes = BibleActionModeFingerSubmodes.DEFAULT,
    val selectionModePreferences: BibleSelectionModePreferences = BibleSelectionModePreferences.DEFAULT,
    val ttsPreferences: TtsProfileContent = TtsProfileContent.DEFAULT,
    val remarkEditingPreferences: BibleRemarkEditingPreferences = BibleRemarkEditingPreferences.DEFAULT,
    val markupToolPreferences: BibleMarkupToolPreferences = BibleMarkupToolPreferences.DEFAULT,
    /** Provider for the “Verses sharing” balloon host. */
    val versesSharingDependencies: VersesSharingFeatureDependencies =
        VersesSharingFeatureDependencies({ VersesSharingViewModel() }),
    /** The “Verses sharing” dialog's persisted preference values. */
    val versesSharingPreferences: VersesSharingPreferences = VersesSharingPreferences(),
    /** Which “Verses sharing” dialog settings sections are expanded. */
    val versesSharingExpandedGroups: Set<VersesSharingSettingsGroup> =
        VersesSharingSettingsGroup.defaultExpanded,
    /** Per-window module picker: this window's list of selectable module abbreviations. */
    val moduleAbbreviationOptions: List<String> = emptyList(),
    /** Control-panel module quick-selection input for this window. */
    val moduleQuickSelectionInput: WindowModuleQuickSelectionInput? = null,
    /** This window's personal favorite module. */
    val favoriteModuleAbbreviation: String = "",
    /** Same for the dictionary article balloon. */
    val dictionaryArticleBalloonModuleQuickSelection: WindowModuleQuickSelectionInput? = null,
    /** This window's measured size. */
    val hostSize: androidx.compose.ui.unit.IntSize = androidx.compose.ui.unit.IntSize.Zero,
    /** Effective text-size percentage for this window. */
    val contentScalePercentage: Int = 100,
    /** Provisional scale % while a text-size slider is being dragged; null outside a drag. */
    val contentScalePreviewPercentage: Int? = null,
    /** Text-size percentage used in study mode. */
    val studyContentScalePercentage: Int = 100,
    val studyContentScalePreviewPercentage: Int? = null,
    /** Base URL of the fonts used by HTML-mode module content; null when unavailable. */
    val moduleHtmlFontsBaseUrl: String? = null,
    /** Whether settings changes apply to this window only. */
    val forThisWindowOnly: Boolean = false,
    /** Module abbreviation the Features dialog currently edits, or empty when it edits all modules. */
    val featuresModuleAbbreviation: String = "",
    /** Whether a per-module Features view is stored for the currently shown module. */
    val moduleShownFeaturesStored: Boolean = false,
    /** Whether this window's features dialog is in per-module mode. */
    val moduleShownFeaturesEngaged: Boolean = false,
    /** Resolved arrangements of the long-tap active-selection panel (module default ← window override). */
    val actionModeButtonArrangements: BibleActionModeButtonArrangements = BibleActionModeButtonArrangements.DEFAULT,
    /** Window whose "add selection to note" dialog is waiting for a target, or null. */
    val addSelectionToNoteTargetWindowId: String? = null,
    /** Per-window control-panel buttons. */
    val controlButtons: List<ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor> = emptyList(),
    /** Extra buttons shown in the overflow menu. */
    val overflowExtraButtons: List<ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor> = emptyList(),
    /** Language of the module shown in this window. */
    val moduleLanguage: String = "",
    /** Recognizes Bible references in arbitrary text; null when unavailable. */
    val recognizeBibleReferences: ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase? = null,
    /** Converts a reference from current to native book numbering. Defaults to identity. */
    val currentToNativeScrollReference: (ua.fenvovan.mp.domain.bible.BibleReference) -> ua.fenvovan.mp.domain.bible.BibleReference = { it },
    /** Inverse of [currentToNativeScrollReference]. */
    val nativeToCurrentScrollReference: (ua.fenvovan.mp.domain.bible.BibleReference) -> ua.fenvovan.mp.domain.bible.BibleReference = { it },
    /** Aligns a native scroll reference from a source language and versification. Defaults to identity. */
    val alignDriverNativeScrollReference: (
        sourceLanguage: String,
        sourceVersificationAbbreviation: String,
        reference: ua.fenvovan.mp.domain.bible.BibleReference,
    ) -> ua.fenvovan.mp.domain.bible.BibleReference = { _, _, reference -> reference },
    val readingPlanItem: ReadingPlanItem? = null,
    val readingPlaces: List<ReadingPlace> = emptyList(),
    val readingPlace: ReadingPlaceProfileContent = ReadingPlaceProfileContent.DEFAULT,
    val customBookSets: List<CustomBookSet> = emptyList(),
    /** Single-chapter navigation mode from the active profile. */
    val singleChapterModeSettings: SingleChapterModeSettings = SingleChapterModeSettings.DEFAULT,
    /** Whether reading-plan item tracking is applicable to this window. */
    val readingPlanTrackingApplicable: Boolean = false,
    /** Whether the next reading-plan item is selected automatically. */
    val autoSelectNextReadingPlanItem: Boolean = false,
    /** Present book numbers of the module this window displays, sorted ascending. */
    val ttsPresentBookNumbersSorted: () -> List<Int> = { emptyList() },
    /** Highest chapter number in the given book, or null when unknown. */
    val ttsMaxChapterNumberForBook: (bookNumber: Int) -> Int? = { null },
)
