package ua.fenvovan.mp.feature.commentary.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WorkspaceStatusChipsOverlay
import ua.fenvovan.mp.common.ui.gesture.contentScalePinchGestures
import ua.fenvovan.mp.common.ui.gesture.workspaceContentScalePreviewLayer
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.asStyleColor
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.feature.bible.window.FindInBibleBookPanelOverlay
import ua.fenvovan.mp.feature.bible.window.FindInBibleBookState
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionUiProps
import ua.fenvovan.mp.feature.dictionary.DictionaryLinkTapTracker
import ua.fenvovan.mp.feature.dictionary.LocalAncillaryBalloonContentPaddingReporter
import ua.fenvovan.mp.feature.modulehtml.AncillaryTtsButtonMenu
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlDocumentContent
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData
import ua.fenvovan.mp.feature.tts.TtsLanguageDialog
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.title_search_in_commentaries
import ua.fenvovan.mp.shared.generated.resources.tts_language_dialog_title

// Commentary window: the article body, the control panel with its overflow menu,
// the TTS menu and language dialog, and the in-article find panel.
@Composable
fun CommentaryWindowScreen(
    state: CommentaryWindowState, baseUrl: String?,
    modifier: Modifier = Modifier, linkTapTracker: DictionaryLinkTapTracker? = null,
    windowTypeMenuProps: CommentaryWindowTypeMenuProps? = null,
    controlPanelPlacement: ControlPanelPlacement? = ControlPanelPlacement.BOTTOM,
    syncRestoreArrowPointsUp: Boolean = false,
    controlButtonArrangement: CommentaryWindowControlButtonArrangement = CommentaryWindowControlButtonIds.defaultArrangement(),
    isMaximized: Boolean = false, isFavorite: Boolean = false, favoriteEnabled: Boolean = false,
    contentScalePercentage: Int = 100, contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {}, onContentScaleCommitted: (Int) -> Unit = {},
    moduleQuickSelection: WindowModuleQuickSelectionUiProps? = null,
    onModuleClick: () -> Unit = {}, onControlButtonsConfigure: () -> Unit = {}, onControlButtonLongClick: (String) -> Unit = {},
    ttsLanguageSummary: String = "", ttsEngineName: String = "", ttsVoiceName: String = "",
    ttsShowEngineSelection: Boolean = false, ttsShowVoiceSelection: Boolean = false,
    ttsSubmenuData: TtsEngineVoiceSubmenuData = TtsEngineVoiceSubmenuData(), ttsUiLanguageCode: String = "",
    ttsLanguageDisplayNameFor: (String) -> String = { "" },
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    onEvent: (CommentaryWindowUiEvent) -> Unit
) {
    val colors = interfaceStyleColors(); val appearance = LocalAppearanceStyle.current
    val studyBackground = appearance.resolvedStudyBackgroundColor().asStyleColor()
    // Dialog visibility is local to this screen and is not part of the window state.
    val ttsLanguageDialogVisible = remember { mutableStateOf(false) }
    // The button list is rebuilt only when one of these keys changes; its second argument is
    // whether there is non-blank article HTML.
    val allButtons = remember(
        state.showMode, state.documentHtml, state.moduleAvailable, isMaximized, isFavorite, favoriteEnabled, state.ttsAvailable, state.ttsSpeaking
    ) {
        commentaryWindowControlButtons(
            state.showMode,
            !state.documentHtml.isBlank(),
            state.moduleAvailable, isMaximized, favoriteEnabled, isFavorite, state.ttsAvailable, state.ttsSpeaking
        )
    }
    // With duplicate ids, associateBy keeps the last button.
    val buttonsById = remember(allButtons) { allButtons.associateBy { button -> button.id } }
    // Keeps the order from the arrangement; ids with no button in the current list are dropped, so
    // a configured button absent from this mode simply disappears.
    val selectedButtons = remember(allButtons, controlButtonArrangement) { CommentaryWindowControlButtonArrangements.orderedSelectedItemIds(controlButtonArrangement).mapNotNull(buttonsById::get) }
    var controlButtonsExpanded by remember { mutableStateOf(false) }
    var windowTypeMenuExpanded by remember { mutableStateOf(false) }
    // Filled by the control panel with the ids it could fit inline; until it reports, the list is
    // empty and every selected button counts as overflow.
    var inlineButtonIds by remember { mutableStateOf<List<String>>(emptyList()) }
    // Zero until the panel is first measured; the status chips, overflow menu and find panel
    // offset themselves by this value.
    var controlPanelHeightPx by remember { mutableIntStateOf(0) }
    var windowLayoutCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Bounds accumulate per button id and are never cleared; the TTS menu anchors to the "tts"
    // entry and gets null if that button has never reported.
    var controlButtonBounds by remember { mutableStateOf<Map<String, Rect>>(emptyMap()) }
    var ttsMenuExpanded by remember { mutableStateOf(false) }
    // Opening one menu closes the others.
    val resolvedWindowTypeMenuProps = windowTypeMenuProps?.copy(expanded = windowTypeMenuExpanded, onExpandedChange = { expanded ->
        if (expanded) {
            // Mirrors the overflow handler: expanding the window-type menu closes the other two.
            controlButtonsExpanded = false
            ttsMenuExpanded = false
        }
        windowTypeMenuExpanded = expanded
    })
    // Selected buttons the panel could not fit inline, still in arrangement order; this is what
    // the overflow menu lists.
    val overflowButtons = remember(selectedButtons, inlineButtonIds) {
        val inlineIdSet = inlineButtonIds.toSet()
        selectedButtons.filter { button -> button.id !in inlineIdSet }
    }
    val panelHorizontalPadding = windowMarginDp()
    val panelHeight = windowControlsHeightDp()
    // Only the side holding the control panel is padded; for any other placement, including null,
    // both vertical paddings stay zero.
    val topContentPadding = if (controlPanelPlacement == ControlPanelPlacement.TOP) panelHeight else 0.dp
    val bottomContentPadding = if (controlPanelPlacement == ControlPanelPlacement.BOTTOM) panelHeight else 0.dp
    val ancillaryContentPadding = PaddingValues(start = panelHorizontalPadding, top = topContentPadding, end = panelHorizontalPadding, bottom = bottomContentPadding)
    val reportAncillaryContentPadding = LocalAncillaryBalloonContentPaddingReporter.current
    // Runs after every successful composition so the ancillary balloon uses the same insets as the
    // article body.
    SideEffect { reportAncillaryContentPadding(ancillaryContentPadding) }
    Box(
        modifier = modifier.fillMaxSize().onGloballyPositioned { windowLayoutCoordinates = it }
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(studyBackground).padding(ancillaryContentPadding).then(linkTapTracker?.modifier ?: Modifier).contentScalePinchGestures(
                pinchChangesContentScale, contentScalePercentage, contentScalePreviewPercentage,
                onContentScalePreviewChanged, onContentScaleCommitted
            )
        ) {
            // Empty or whitespace-only HTML shows a centred status message instead of the
            // document.
            if (!state.documentHtml.isBlank()) {
                ModuleHtmlDocumentContent(
                    html = state.documentHtml, baseUrl = baseUrl, modifier = Modifier.fillMaxSize().workspaceContentScalePreviewLayer(contentScalePercentage, contentScalePreviewPercentage),
                    onContentProcessed = { onEvent(CommentaryWindowUiEvent.ContentLoaded(it)) },
                    findRequest = state.findInArticle.findRequest, onFindResult = { count, index -> onEvent(CommentaryWindowUiEvent.FindResult(count, index)) },
                    moduleAbbreviation = state.moduleAbbreviation, htmlStyle = state.htmlStyle,
                    ttsHighlightRange = state.ttsHighlightPlainTextRange, wordActivationMode = wordActivationMode, onWordActivated = onWordActivated,
                    isDictionaryLinkTap = { activation -> linkTapTracker?.isLinkTap(activation) == true }
                )
            } else {
                val density = LocalDensity.current; val bodyStyle = appearance.study.resolvedBodyTextStyle(appearance.interfaceAppearance)
                val scale = WorkspaceContentScale.multiplier(contentScalePercentage)
                // The status message is 0.83 of the scaled body size, e.g. textSizeDp 20 at scale
                // 1.5 gives 20 × 1.5 × 0.83 = 24.9.
                val fontSize = styleFontSize(density, (bodyStyle.textSizeDp * scale) * 0.83f)
                val topSpacing = (appearance.bible.spaceBeforeParagraphDp * scale).dp
                Text(
                    text = stringResource(commentaryWindowBodyMessage(state)),
                    modifier = Modifier.fillMaxWidth().workspaceContentScalePreviewLayer(contentScalePercentage, contentScalePreviewPercentage).padding(top = topSpacing),
                    color = colors.foreground, fontStyle = FontStyle.Italic, textAlign = TextAlign.Center, fontSize = fontSize, lineHeight = UiDimensions.windowStatusMessageLineHeight
                )
            }
        }
        // zIndex 3 keeps the panel above the article body; the TTS menu at 4 draws above the panel
        // and chips.
        CommentaryWindowControlPanel(
            state = state, windowTypeMenuProps = resolvedWindowTypeMenuProps, selectedButtons = selectedButtons,
            controlButtonsExpanded = controlButtonsExpanded,
            onControlButtonsExpandedChange = { expanded ->
                if (expanded) {
                    windowTypeMenuExpanded = false
                    ttsMenuExpanded = false
                }
                controlButtonsExpanded = expanded
            },
            onControlButtonsConfigure = onControlButtonsConfigure,
            onControlButtonLongClick = { buttonId ->
                if (buttonId == "tts") {
                    ttsMenuExpanded = true
                    onEvent(CommentaryWindowUiEvent.PrepareTtsEngineVoiceSubmenu)
                } else onControlButtonLongClick(buttonId)
            },
            onControlButtonBoundsChanged = { buttonId, bounds -> controlButtonBounds = controlButtonBounds + (buttonId to bounds) },
            windowLayoutCoordinates = windowLayoutCoordinates,
            onInlineButtonIdsChange = { ids -> inlineButtonIds = ids },
            onEvent = onEvent, syncRestoreArrowPointsUp = syncRestoreArrowPointsUp, controlPanelPlacement = controlPanelPlacement,
            moduleQuickSelection = moduleQuickSelection, onModuleClick = onModuleClick,
            modifier = Modifier.align(controlPanelPlacement.getControlPanelAlignment()).zIndex(3f).onSizeChanged { controlPanelHeightPx = it.height }
        )
        WorkspaceStatusChipsOverlay(
            buttonPlacement = controlPanelPlacement, buttonHeightPx = controlPanelHeightPx,
            modifier = Modifier.zIndex(3f)
        )
        CommentaryWindowOverflowOverlay(
            expanded = controlButtonsExpanded, buttons = overflowButtons, placement = controlPanelPlacement,
            heightPx = controlPanelHeightPx, onDismiss = { controlButtonsExpanded = false },
            onConfigure = {
                controlButtonsExpanded = false
                onControlButtonsConfigure()
            },
            onItemClick = { buttonId ->
                controlButtonsExpanded = false
                onEvent(CommentaryWindowUiEvent.ControlButtonClicked(buttonId))
            },
            onItemLongClick = { buttonId ->
                controlButtonsExpanded = false
                if (buttonId == "tts") {
                    ttsMenuExpanded = true
                    onEvent(CommentaryWindowUiEvent.PrepareTtsEngineVoiceSubmenu)
                } else onControlButtonLongClick(buttonId)
            }
        )
        AncillaryTtsButtonMenu(
            expanded = ttsMenuExpanded, rect = controlButtonBounds["tts"], languageSummary = ttsLanguageSummary,
            engineName = ttsEngineName, voiceName = ttsVoiceName, showEngineSelection = ttsShowEngineSelection, showVoiceSelection = ttsShowVoiceSelection, submenuData = ttsSubmenuData,
            onDismiss = { ttsMenuExpanded = false }, onRestart = { onEvent(CommentaryWindowUiEvent.RestartTtsFromBeginning) }, onPrepare = { onEvent(CommentaryWindowUiEvent.PrepareTtsEngineVoiceSubmenu) },
            onEngineSelected = { onEvent(CommentaryWindowUiEvent.TtsEngineSelected(it)) }, onVoiceSelected = { onEvent(CommentaryWindowUiEvent.TtsVoiceSelected(it)) },
            onOpenLanguageDialog = { ttsLanguageDialogVisible.value = true }, modifier = Modifier.zIndex(4f)
        )
        // Selecting a language hides the dialog before the preference event is sent.
        if (ttsLanguageDialogVisible.value) {
            TtsLanguageDialog(
                preference = state.ttsLanguagePreference, uiLanguageCode = ttsUiLanguageCode,
                displayNameFor = ttsLanguageDisplayNameFor, onDismiss = { ttsLanguageDialogVisible.value = false },
                onSelect = {
                    ttsLanguageDialogVisible.value = false
                    onEvent(CommentaryWindowUiEvent.TtsLanguagePreferenceSelected(it))
                },
                title = stringResource(Res.string.tts_language_dialog_title)
            )
        }
        // Reuses the Bible-book find overlay with options hidden and no progress indicator; its
        // search button is routed as the "html_search" control button click.
        if (state.findInArticle.open) {
            FindInBibleBookPanelOverlay(
                visible = true, state = FindInBibleBookState(open = true, query = state.findInArticle.query),
                placement = controlPanelPlacement, topOffset = controlPanelHeightPx, extraOffsetPx = 0f, showOptions = false,
                onQueryChange = { onEvent(CommentaryWindowUiEvent.FindQueryChanged(it)) },
                onOptionChange = {}, onPrevious = { onEvent(CommentaryWindowUiEvent.FindGoToPrevious) }, onNext = { onEvent(CommentaryWindowUiEvent.FindGoToNext) },
                onSearchTextChange = { onEvent(CommentaryWindowUiEvent.FindTextChanged(it)) }, onClose = { onEvent(CommentaryWindowUiEvent.FindPanelToggled(false)) },
                searchInProgress = false, matchCount = state.findInArticle.matchCount, activeMatchIndex = state.findInArticle.activeMatchIndex,
                onSearchClick = { onEvent(CommentaryWindowUiEvent.ControlButtonClicked("html_search")) },
                icon = FenvoVanIcons.menuCommentarySearch, title = stringResource(Res.string.title_search_in_commentaries)
            )
        }
    }
}
