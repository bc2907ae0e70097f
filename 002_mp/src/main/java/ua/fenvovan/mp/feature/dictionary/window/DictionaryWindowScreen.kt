package ua.fenvovan.mp.feature.dictionary.window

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
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory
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
import ua.fenvovan.mp.shared.generated.resources.dictionary_article_not_found_in_dictionaries
import ua.fenvovan.mp.shared.generated.resources.dictionary_article_not_found_in_selected_dictionary
import ua.fenvovan.mp.shared.generated.resources.dictionary_no_strong_number
import ua.fenvovan.mp.shared.generated.resources.dictionary_no_topic
import ua.fenvovan.mp.shared.generated.resources.dictionary_window_not_open
import ua.fenvovan.mp.shared.generated.resources.title_search_in_dictionaries
import ua.fenvovan.mp.shared.generated.resources.tts_language_dialog_title

private val DictionaryTopicButtonMinWidth = 50.dp
private val PreferredDictionaryToggleWidth = 28.dp
private val PreferredDictionaryIdleDotSize = 2.5.dp

private val DictionaryTopicButtonPadding = PaddingValues(
    horizontal = 4.dp,
    vertical = 1.dp,
)

private val PrimaryDictionaryWindowMarkWidth = 2.dp

private const val PrimaryDictionaryWindowMarkAlpha = 0.4f

@Composable
fun DictionaryWindowScreen(
    state: DictionaryWindowState,
    baseUrl: String?,
    pairedTopicNavigationHistory: SavedPairedTopicNavigationHistory,
    modifier: Modifier = Modifier,
    linkTapTracker: DictionaryLinkTapTracker? = null,
    windowTypeMenuProps: DictionaryWindowTypeMenuProps? = null,
    controlPanelPlacement: ControlPanelPlacement = ControlPanelPlacement.BOTTOM,
    isMaximized: Boolean = false,
    isFavoriteTopic: Boolean = false,
    isPreferredModule: Boolean = false,
    isPrimaryDictionaryWindow: Boolean = false,
    controlButtonArrangement: DictionaryWindowControlButtonArrangement =
        DictionaryWindowControlButtonIds.defaultArrangement(),
    contentScalePercentage: Int = 100,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int?) -> Unit = {},
    moduleQuickSelection: WindowModuleQuickSelectionUiProps? = null,
    onModuleClick: () -> Unit = {},
    onControlButtonsConfigure: () -> Unit = {},
    onControlButtonLongClick: (String) -> Unit = {},
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit = { _, _ -> },
    ttsLanguageSummary: String = "",
    ttsEngineName: String = "",
    ttsVoiceName: String = "",
    ttsShowEngineSelection: Boolean = false,
    ttsShowVoiceSelection: Boolean = false,
    ttsSubmenuData: TtsEngineVoiceSubmenuData = TtsEngineVoiceSubmenuData(),
    ttsUiLanguageCode: String = "",
    ttsLanguageDisplayNameFor: (String) -> String = { it },
    wordActivationMode: ModuleHtmlWordActivationMode = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    onEvent: (DictionaryWindowUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    val studyBackground = LocalAppearanceStyle.current.resolvedStudyBackgroundColor().asStyleColor()
    // A new wrapper is created only when a different saved history instance arrives. Otherwise the
    // same wrapper survives recomposition.
    val history = remember(pairedTopicNavigationHistory) {
        PairedTopicNavigationHistory(pairedTopicNavigationHistory)
    }
    // LEXICON windows query the navigation history in Strong lexicon mode. Other kinds use the
    // topic side.
    val strongLexiconMode = state.windowKind == DictionaryWindowKind.LEXICON
    var windowTypeMenuExpanded by remember { mutableStateOf(false) }
    var controlButtonsExpanded by remember { mutableStateOf(false) }
    var inlineButtonIds by remember { mutableStateOf(emptyList<String>()) }
    var controlPanelHeightPx by remember { mutableIntStateOf(0) }
    var windowLayoutCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var ttsButtonBounds by remember { mutableStateOf<Rect?>(null) }
    var ttsMenuExpanded by remember { mutableStateOf(false) }
    var ttsLanguageDialogVisible by remember { mutableStateOf(false) }

    // The keys are the raw strings and the current history answers, not the Booleans derived from
    // them. So any edit to the topic or the HTML rebuilds the list, even when its blank/non-blank
    // status stays the same.
    val allButtons = remember(
        state.topic,
        state.pairedStrongTopic,
        state.documentHtml,
        state.moduleAvailable,
        history.isNavigationBackPossible(strongLexiconMode),
        history.isNavigationForwardPossible(strongLexiconMode),
        isFavoriteTopic,
        isMaximized,
        state.ttsAvailable,
        state.ttsSpeaking,
        state.defaultTopic,
    ) {
        // Arguments are positional and all Boolean, so their order must match the parameters of
        // dictionaryWindowControlButtons exactly. A swapped pair still compiles and silently shows
        // the wrong enabled states.
        dictionaryWindowControlButtons(
            state.topic.isNotBlank(),
            state.pairedStrongTopic.isNotBlank(),
            history.isNavigationBackPossible(strongLexiconMode),
            history.isNavigationForwardPossible(strongLexiconMode),
            isFavoriteTopic,
            isMaximized,
            state.documentHtml.isNotBlank(),
            state.moduleAvailable,
            state.ttsAvailable,
            state.ttsSpeaking,
            state.defaultTopic.isNotBlank(),
        )
    }
    // The Strong-mode button depends only on the window kind, so it is rebuilt only when the kind
    // changes.
    val strongModeButton = remember(state.windowKind) {
        dictionaryWindowStrongModeButton(state.windowKind == DictionaryWindowKind.LEXICON)
    }
    // If two buttons share an id, associateBy keeps the last one.
    val buttonsById = remember(allButtons) { allButtons.associateBy { it.id } }
    // The order comes from the saved arrangement. Ids with no matching button in the current list
    // are dropped by mapNotNull rather than failing.
    val selectedButtons = remember(allButtons, controlButtonArrangement) {
        DictionaryWindowControlButtonArrangements.orderedSelectedItemIds(controlButtonArrangement)
            .mapNotNull(buttonsById::get)
    }
    // Buttons that did not fit into the control panel go to the overflow overlay.
    val overflowButtons = remember(selectedButtons, inlineButtonIds) {
        val inlineIdSet = inlineButtonIds.toSet()
        selectedButtons.filter { it.id !in inlineIdSet }
    }
    // The caller's props are copied with the expansion state held here. Opening the type menu
    // collapses the control-button overflow, so the two never show at once.
    val resolvedWindowTypeMenuProps = windowTypeMenuProps?.let { props ->
        props.copy(
            expanded = windowTypeMenuExpanded,
            onExpandedChange = { expanded ->
                if (expanded) {
                    controlButtonsExpanded = false
                }
                windowTypeMenuExpanded = expanded
            },
        )
    }

    val controlPanelHeight = windowControlsHeightDp()
    val windowMargin = windowMarginDp()
    // Space for the control panel is reserved only on the side where the panel sits. The opposite
    // edge gets no extra padding, and both sides keep the window margin.
    val contentPadding = PaddingValues(
        start = windowMargin,
        top = if (controlPanelPlacement == ControlPanelPlacement.TOP) controlPanelHeight else 0.dp,
        end = windowMargin,
        bottom = if (controlPanelPlacement == ControlPanelPlacement.BOTTOM) controlPanelHeight else 0.dp,
    )
    val reportAncillaryBalloonContentPadding = LocalAncillaryBalloonContentPaddingReporter.current
    // SideEffect runs after every successful composition, so the balloon reporter always receives
    // the padding of the latest placement and control height.
    SideEffect { reportAncillaryBalloonContentPadding(contentPadding) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { windowLayoutCoordinates = it },
    ) {
        // The background is applied before the padding, so the study colour also fills the strip
        // behind the control panel.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(studyBackground)
                .padding(contentPadding)
                .then(linkTapTracker?.modifier ?: Modifier)
                .contentScalePinchGestures(
                    pinchChangesContentScale,
                    contentScalePercentage,
                    contentScalePreviewPercentage,
                    onContentScalePreviewChanged,
                    onContentScaleCommitted,
                ),
        ) {
            // Only a non-blank document is rendered. A blank one shows a status message explaining
            // why nothing is displayed.
            if (state.documentHtml.isNotBlank()) {
                val appearanceStyle = LocalAppearanceStyle.current
                ModuleHtmlDocumentContent(
                    state.documentHtml,
                    baseUrl,
                    Modifier
                        .fillMaxSize()
                        .workspaceContentScalePreviewLayer(contentScalePercentage, contentScalePreviewPercentage)
                        .padding(top = appearanceStyle.bible.spaceBeforeParagraphDp.dp),
                    { onEvent(DictionaryWindowUiEvent.HtmlLink(it)) },
                    state.findInArticle.findRequest,
                    { matchCount, activeMatchIndex ->
                        onEvent(DictionaryWindowUiEvent.FindResultsChanged(matchCount, activeMatchIndex))
                    },
                    state.moduleAbbreviation,
                    state.htmlStyle,
                    ttsHighlightPlainTextRange = state.ttsHighlightPlainTextRange,
                    wordActivationMode = wordActivationMode,
                    onWordActivated = onWordActivated,
                    onWordActivationStarted = { activation -> linkTapTracker?.onWordActivated(activation) },
                )
            } else {
                val appearanceStyle = LocalAppearanceStyle.current
                val density = LocalDensity.current
                val bodyTextStyle = appearanceStyle.study.resolvedBodyTextStyle(appearanceStyle.interfaceAppearance)
                // Example: a 20dp body size with a multiplier of 1.5 gives 30dp scaled text, and a
                // status message of 30 × 0.83 = 24.9dp.
                val contentScaleFactor = WorkspaceContentScale.multiplier(contentScalePercentage)
                val scaledTextSizeDp = bodyTextStyle.textSizeDp * contentScaleFactor
                val smallTextSizeDp = scaledTextSizeDp * 0.83f
                val spaceBeforeParagraphDp = appearanceStyle.bible.spaceBeforeParagraphDp * contentScaleFactor
                val statusMessage = stringResource(
                    when {
                        // Branch order matters. A blank topic is checked first, so the "not found"
                        // branch below is reached only for a non-blank topic. Anything not caught
                        // by either branch shows the "window not open" message.
                        state.topic.isBlank() -> {
                            if (state.windowKind == DictionaryWindowKind.LEXICON) {
                                Res.string.dictionary_no_strong_number
                            } else {
                                Res.string.dictionary_no_topic
                            }
                        }

                        // "Not found" is reported only when a module is available and has an
                        // abbreviation. Without a module, a missing article falls through to the
                        // "window not open" message instead.
                        state.moduleAvailable && state.moduleAbbreviation.isNotBlank() && state.topic.isNotBlank() && !state.topicFound -> {
                            if (state.catalogSearchMiss) {
                                Res.string.dictionary_article_not_found_in_dictionaries
                            } else {
                                Res.string.dictionary_article_not_found_in_selected_dictionary
                            }
                        }

                        else -> Res.string.dictionary_window_not_open
                    },
                )
                Text(
                    text = statusMessage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .workspaceContentScalePreviewLayer(contentScalePercentage, contentScalePreviewPercentage)
                        .padding(top = spaceBeforeParagraphDp.dp),
                    color = colors.ancillaryText,
                    fontSize = styleFontSize(density, smallTextSizeDp),
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center,
                    lineHeight = UiDimensions.windowStatusMessageLineHeight,
                )
            }
        }

        DictionaryWindowControlPanel(
            state,
            resolvedWindowTypeMenuProps,
            strongModeButton,
            isPreferredModule,
            isPrimaryDictionaryWindow,
            selectedButtons,
            controlButtonsExpanded,
            { expanded ->
                if (expanded) {
                    // Opening the overflow closes the window-type menu and the TTS menu, so only
                    // one popup is open at a time.
                    windowTypeMenuExpanded = false
                    ttsMenuExpanded = false
                }
                controlButtonsExpanded = expanded
            },
            onControlButtonsConfigure,
            { id ->
                ttsMenuExpanded = false
                // The TTS menu is closed before the long click is forwarded, so it never stays
                // open over whatever the long click opens.
                onControlButtonLongClick(id)
            },
            { id, bounds ->
                onControlButtonBoundsInWindowChanged(id, bounds)
                // Every reported button bounds value is forwarded to the caller and also stored as
                // the anchor that AncillaryTtsButtonMenu opens from.
                ttsButtonBounds = bounds
            },
            { ids -> inlineButtonIds = ids },
            controlPanelPlacement,
            moduleQuickSelection,
            onModuleClick,
            onEvent,
            windowLayoutCoordinates,
            Modifier
                .align(getControlPanelAlignment(controlPanelPlacement))
                .zIndex(3f)
                .onSizeChanged { controlPanelHeightPx = it.height },
        )

        WorkspaceStatusChipsOverlay(
            controlPanelPlacement,
            controlPanelHeightPx,
            Modifier.zIndex(3f),
        )

        DictionaryWindowOverflowOverlay(
            this,
            controlButtonsExpanded,
            overflowButtons,
            controlPanelPlacement,
            controlPanelHeightPx,
            { controlButtonsExpanded = false },
            {
                // The overflow closes before configuration opens, so it does not stay open behind
                // it.
                controlButtonsExpanded = false
                onControlButtonsConfigure()
            },
            { id ->
                controlButtonsExpanded = false
                // Every overflow action collapses the overflow first, then forwards the click as a
                // regular control button event.
                onEvent(DictionaryWindowUiEvent.ControlButtonClicked(id))
            },
            { id ->
                controlButtonsExpanded = false
                ttsMenuExpanded = false
                onControlButtonLongClick(id)
            },
        )

        AncillaryTtsButtonMenu(
            ttsMenuExpanded,
            ttsButtonBounds,
            ttsLanguageSummary,
            ttsEngineName,
            ttsVoiceName,
            ttsShowEngineSelection,
            ttsShowVoiceSelection,
            ttsSubmenuData,
            { ttsMenuExpanded = false },
            { onEvent(DictionaryWindowUiEvent.RestartTtsFromBeginning) },
            { onEvent(DictionaryWindowUiEvent.PrepareTtsEngineVoiceSubmenu) },
            { engine -> onEvent(DictionaryWindowUiEvent.TtsEngineSelected(engine)) },
            { voice -> onEvent(DictionaryWindowUiEvent.TtsVoiceSelected(voice)) },
            { ttsLanguageDialogVisible = true },
            Modifier.zIndex(4f),
        )

        if (ttsLanguageDialogVisible) {
            TtsLanguageDialog(
                state.ttsLanguagePreference,
                ttsUiLanguageCode,
                ttsLanguageDisplayNameFor,
                { ttsLanguageDialogVisible = false },
                {
                    // The dialog is hidden before the selection is forwarded. Dismissing without a
                    // choice only hides it.
                    ttsLanguageDialogVisible = false
                    onEvent(DictionaryWindowUiEvent.TtsLanguageSelected(it))
                },
                stringResource(Res.string.tts_language_dialog_title),
            )
        }

        // The panel is composed only while find is open, which is why its visibility and panelOpen
        // are passed as constant true. Options are hidden and toggling them does nothing.
        if (state.findInArticle.open) {
            FindInBibleBookPanelOverlay(
                true,
                FindInBibleBookState(
                    panelOpen = true,
                    query = state.findInArticle.query,
                ),
                controlPanelPlacement,
                controlPanelHeightPx,
                0f,
                false,
                onQueryChange = { query -> onEvent(DictionaryWindowUiEvent.FindQueryChanged(query)) },
                onOptionToggle = {},
                onPrevious = { onEvent(DictionaryWindowUiEvent.FindGoToPrevious) },
                onNext = { onEvent(DictionaryWindowUiEvent.FindGoToNext) },
                onSearch = { query -> onEvent(DictionaryWindowUiEvent.FindSubmitted(query)) },
                onDismiss = { onEvent(DictionaryWindowUiEvent.FindPanelToggled(open = false)) },
                optionsVisible = false,
                matchCount = state.findInArticle.matchCount,
                activeMatchIndex = state.findInArticle.activeMatchIndex,
                onSearchChanged = { onEvent(DictionaryWindowUiEvent.ControlButtonClicked("html_search")) },
                icon = FenvoVanIcons.menuDictionaryArticleSearch,
                title = stringResource(Res.string.title_search_in_dictionaries),
            )
        }
    }
}
