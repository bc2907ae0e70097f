package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.geometry.Rect
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.bible.tts.BibleTtsPlayLongPressMenuProps
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceMenuProps

/**
 * Settings and callbacks for a Bible window's control panel and content area.
 */
@Suppress("unused")
internal data class BibleWindowControlProps(
    val controlPanelPlacement: ControlPanelPlacement = ControlPanelPlacement.BOTTOM,
    val controlPanelAutoHide: Boolean = true,
    val isBibleWindowMaximized: Boolean = false,
    val showControlButtonsUnderBalloon: Boolean = false,
    val smoothScrollDurationMs: Int = 200,
    val screenQuartersTapActions: ScreenQuartersTapActions =
        ScreenQuartersTapActions.DEFAULT,
    val bibleWindowTapAction: BibleWindowTapAction =
        BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP,
    val lookupTappedAncillaryWindowWords: Boolean = true,
    val onModuleHtmlWordActivated: (
        ModuleHtmlWordActivation,
        String,
    ) -> Unit = { _, _ -> },
    val scrollByTapOffWhenStrongNumbersShown: Boolean = true,
    val bibleWordActions: BibleWordActionSettings = BibleWordActionSettings.DEFAULT,
    val recognizeGestures: Boolean = true,
    val longTouchStartsSelection: Boolean = true,
    val pinchChangesContentScale: Boolean = true,
    val onHorizontalSwipe: (
        Int,
        HorizontalSwipeDirection,
    ) -> Unit = { _, _ -> },
    val highlightWordsOfJesus: Boolean = true,
    val workspaceActiveForChapterLoading: Boolean = true,
    val contentScalePercentage: Int = 100,
    val contentScalePreviewPercentage: Int? = null,
    val onWorkspaceContentScalePreviewChanged: (Int?) -> Unit = {},
    val onWorkspaceContentScaleCommitted: (Int) -> Unit = {},
    val studyContentScalePercentage: Int = 100,
    val studyContentScalePreviewPercentage: Int? = null,
    val onStudyContentScalePreviewChanged: (Int?) -> Unit = {},
    val onStudyContentScaleCommitted: (Int) -> Unit = {},
    val moduleHtmlFontsBaseUrl: String? = null,
    val windowId: String = "",
    val controlButtons: List<WindowControlButtonDescriptor> = emptyList(),
    val overflowExtraButtons: List<WindowControlButtonDescriptor> = emptyList(),
    val actionModeButtons: List<WindowControlButtonDescriptor> = emptyList(),
    val moduleAbbreviationOptions: List<String> = emptyList(),
    val versesSharingExpandedGroups: Set<VersesSharingSettingsGroup> =
        VersesSharingSettingsGroup.defaultExpanded,
    val onModuleClick: () -> Unit = {},
    val moduleQuickSelection: WindowModuleQuickSelectionUiProps? = null,
    val favoriteModuleAbbreviation: String = "",
    val onPositionClick: () -> Unit = {},
    val onPositionLongClick: (() -> Unit)? = null,
    val positionLongPressText: String? = null,
    val positionTipText: String? = null,
    val onPickWordPronunciationPlace: () -> Unit = {},
    val onControlButtonsConfigure: () -> Unit = {},
    val onControlButtonClick: (controlId: String) -> Unit = {},
    val onControlButtonLongClick: (controlId: String) -> Unit = {},
    val onControlButtonBoundsInWindowChanged: (controlId: String, bounds: Rect?) -> Unit = { _, _ -> },
    val onInlineControlButtonIdsChanged: (controlIds: List<String>) -> Unit = {},
    val onOpenBibleSearch: (searchScopeAbbreviation: String) -> Unit = {},
    val onActionModeButtonsConfigure: () -> Unit = {},
    val onActionModeButtonClick: (controlId: String) -> Unit = {},
    val onActionModeButtonLongClick: (controlId: String) -> Unit = {},
    val onActionModeSubmodeSelected: (BibleActionModeSubmode) -> Unit = {},
    val onActionModeSelectionSummaryClick: () -> Unit = {},
    val onTtsRateDelta: (delta: Float) -> Unit = {},
    val ttsPlayLongPressMenu: BibleTtsPlayLongPressMenuProps = BibleTtsPlayLongPressMenuProps(),
    val wordPronunciationTtsEngineVoiceMenu: TtsEngineVoiceMenuProps = TtsEngineVoiceMenuProps(),
    val onActionModeExit: () -> Unit = {},
    val onControlOverflowMenuExpandedChanged: (expanded: Boolean) -> Unit = {},
    val onTripleDotClicked: () -> Unit = {},
    val onControlButtonsVerticalFling: () -> Unit = {},
    val onFeaturesMenuExpandedChanged: (expanded: Boolean) -> Unit = {},
    val onOverflowMenuLayoutReportChanged: (
        BibleWindowOverflowMenuLayoutReport?,
    ) -> Unit = {},
    val overflowMenuOpen: Boolean = false,
    val buttonOverflowOpen: Boolean = false,
    val featuresMenuOpen: Boolean = false,
    val menu: BibleWindowControlMenuProps? = null,
    val moduleLanguage: String = "",
    val recognizeBibleReferences: RecognizeBibleReferencesUseCase? = null,
    // Scroll reference mappings default to identity.
    val currentToNativeScrollReference: (
        BibleReference,
    ) -> BibleReference = { it },
    val nativeToCurrentScrollReference: (
        BibleReference,
    ) -> BibleReference = { it },
    val alignDriverNativeScrollReference: (
        referenceModuleAbbreviation: String,
        currentModuleAbbreviation: String,
        reference: BibleReference,
    ) -> BibleReference = { _, _, reference -> reference },
    val readingPlanItem: ReadingPlanItem? = null,
    val readingPlanTrackingApplicable: Boolean = false,
    val autoSelectNextReadingPlanItem: Boolean = false,
    val onReadingPlanItemAutoCompleted: (
        ReadingPlanItem,
    ) -> Unit = {},
    val onReadingPlanAutoSelectNextRequested: (
        ReadingPlanItem,
    ) -> Unit = {},
    val readingPlaces: List<ReadingPlace> = emptyList(),
    val ttsPreferences: TtsProfileContent = TtsProfileContent.DEFAULT,
)
