/*
 * Shows one dictionary window: the article HTML, or a status message when there is no HTML, with a
 * control panel pinned to the top or bottom edge and several overlays stacked above by zIndex.
 * DictionaryWindowScreen keeps local UI state: which popups are open, which button ids fit inline,
 * the measured panel height, the window coordinates and the TTS button bounds. It passes that
 * state down to DictionaryWindowControlPanel and the overlays, and their callbacks write it back.
 * Persistent changes go out as DictionaryWindowUiEvent values through onEvent. The inline area
 * must report the ids that fit before the overflow list can be computed; until then every selected
 * button counts as overflow. The private helpers near the end wrap the same state writes and event
 * dispatches in named functions.
 */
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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.shadow
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.shared.generated.resources.item_close
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import kotlin.comparisons.minOf
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlButtonContentColor
import ua.fenvovan.mp.shared.generated.resources.dictionary_preferred_module_toggle_cd
import ua.fenvovan.mp.shared.generated.resources.dictionary_primary_window_mark_cd
import ua.fenvovan.mp.shared.generated.resources.tip_toggle_preferred_module
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import ua.fenvovan.mp.common.ui.control.WindowControlButtonOverlay
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_settings_cd
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import ua.fenvovan.mp.common.ui.control.windowControlInlineAreaMinWidth
import ua.fenvovan.mp.feature.bible.window.WindowModuleButton
import ua.fenvovan.mp.feature.bible.window.ModuleSelectionButtonMaxWidth
import ua.fenvovan.mp.shared.generated.resources.tip_dictionary_module_selection
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable

/**
 * Lower bound for the topic label's width. DictionaryWindowTopicButton caps it at the available
 * maximum, so with only 30dp available the minimum becomes 30dp rather than 50dp.
 */
private val DictionaryTopicButtonMinWidth = 50.dp

/**
 * Used as the toggle's own width and also subtracted in the topic width budget in
 * DictionaryWindowControlPanelContent, so both places change together.
 */
private val PreferredDictionaryToggleWidth = 28.dp

/**
 * Diameter of the dot the preferred toggle shows when the module is not highlighted; it is scaled
 * by the interface scale before use.
 */
private val PreferredDictionaryIdleDotSize = 2.5.dp

/**
 * Applied after widthIn on the topic button, so this padding lies inside the bounded width rather
 * than adding to it.
 */
private val DictionaryTopicButtonPadding = PaddingValues(
    horizontal = 4.dp,
    vertical = 1.dp,
)

/**
 * Width of the thin vertical bar that marks the primary dictionary window at the trailing edge of
 * the control bar.
 */
private val PrimaryDictionaryWindowMarkWidth = 2.dp

private const val PrimaryDictionaryWindowMarkAlpha = 0.4f

/**
 * Builds the whole window and owns its popup state. The caller supplies the window state,
 * persisted history, button arrangement, scale values and TTS display data. User intents come back
 * through onEvent and the other callbacks. Content scale has two values: contentScalePercentage is
 * the committed scale, and contentScalePreviewPercentage is a transient preview that only the
 * preview layer applies.
 */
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
    // Interface colors; only ancillaryText is read here, for the status message.
    val colors = interfaceStyleColors()
    // Background painted under the content box, resolved from the current appearance style's study
    // background.
    val studyBackground = LocalAppearanceStyle.current.resolvedStudyBackgroundColor().asStyleColor()
    // Rebuilt only when the saved history object changes. Its back and forward flags are read on
    // every composition and feed the keys of allButtons.
    val history = remember(pairedTopicNavigationHistory) {
        PairedTopicNavigationHistory(pairedTopicNavigationHistory)
    }
    // LEXICON windows query history in strong lexicon mode. The status message also uses the
    // window kind to choose between the no-strong-number and no-topic texts.
    val strongLexiconMode = state.windowKind == DictionaryWindowKind.LEXICON
    // Open flag of the window type menu. Opening it closes the control buttons overflow, and
    // opening the overflow closes it.
    var windowTypeMenuExpanded by remember { mutableStateOf(false) }
    // Open flag of the overflow overlay that lists the selected buttons that did not fit inline.
    var controlButtonsExpanded by remember { mutableStateOf(false) }
    // Ids the inline area reported as fitting. It starts empty, so before the first report every
    // selected button is treated as overflow.
    var inlineButtonIds by remember { mutableStateOf(emptyList<String>()) }
    // Measured panel height in pixels, 0 until the first onSizeChanged. The status chips, the
    // overflow overlay and the find panel use it for placement.
    var controlPanelHeightPx by remember { mutableIntStateOf(0) }
    // Root box coordinates, null until the first layout pass. They are handed to the inline button
    // area together with the bounds callback.
    var windowLayoutCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Anchor rectangle for the TTS menu. It stays null until the button with id "tts" reports its
    // bounds.
    var ttsButtonBounds by remember { mutableStateOf<Rect?>(null) }
    // Set by a long click on the "tts" button, from the panel or from the overflow. Opening the
    // overflow from the panel clears it.
    var ttsMenuExpanded by remember { mutableStateOf(false) }
    // Controls whether TtsLanguageDialog is composed. The TTS menu's language entry sets it, and
    // dismissing or confirming the dialog clears it.
    var ttsLanguageDialogVisible by remember { mutableStateOf(false) }

    // Descriptors are rebuilt only when a key changes. The keys are the raw strings, so editing
    // the topic text rebuilds the list even when its blankness stays the same.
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
        // Arguments are positional and almost all Boolean. Swapping two still compiles, so the
        // order must match the parameter order of dictionaryWindowControlButtons exactly.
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
    // The strong mode button is built apart from the configurable set and always rendered as a
    // fixed panel button. It depends only on whether the window kind is LEXICON.
    val strongModeButton = remember(state.windowKind) {
        dictionaryWindowStrongModeButton(state.windowKind == DictionaryWindowKind.LEXICON)
    }
    // Lookup table by id. If two descriptors share an id, associateBy keeps the last one.
    val buttonsById = remember(allButtons) { allButtons.associateBy { it.id } }
    // Order follows the arrangement's ordered selected ids. Ids with no descriptor are dropped by
    // mapNotNull, so unknown or stale ids in a saved arrangement produce no button.
    val selectedButtons = remember(allButtons, controlButtonArrangement) {
        DictionaryWindowControlButtonArrangements.orderedSelectedItemIds(controlButtonArrangement)
            .mapNotNull(buttonsById::get)
    }
    // Buttons that did not fit into the control panel go to the overflow overlay.
    val overflowButtons = remember(selectedButtons, inlineButtonIds) {
        // Set membership keeps the filter cheap. Example: with selected [back, forward, tts] and
        // inline [back], the overflow becomes [forward, tts], in the same order as selected.
        val inlineIdSet = inlineButtonIds.toSet()
        selectedButtons.filter { it.id !in inlineIdSet }
    }
    // Replaces the caller's expanded value and callback with local state, so the menu's open state
    // lives in this composable. With null props there is no type menu button at all.
    val resolvedWindowTypeMenuProps = windowTypeMenuProps?.let { props ->
        props.copy(
            expanded = windowTypeMenuExpanded,
            onExpandedChange = { expanded ->
                if (expanded) {
                    // Opening the type menu closes the overflow first. The two never stay open
                    // together through this path.
                    controlButtonsExpanded = false
                }
                windowTypeMenuExpanded = expanded
            },
        )
    }

    // Panel height in dp, used for content padding. The measured pixel height is tracked
    // separately in controlPanelHeightPx for the overlays.
    val controlPanelHeight = windowControlsHeightDp()
    val windowMargin = windowMarginDp()
    // Insets the content on the panel's side only, with the window margin on both sides. Example:
    // with BOTTOM, top is 0dp and bottom equals the panel height, so the article ends above the
    // bar.
    val contentPadding = PaddingValues(
        start = windowMargin,
        top = if (controlPanelPlacement == ControlPanelPlacement.TOP) controlPanelHeight else 0.dp,
        end = windowMargin,
        bottom = if (controlPanelPlacement == ControlPanelPlacement.BOTTOM) controlPanelHeight else 0.dp,
    )
    val reportAncillaryBalloonContentPadding = LocalAncillaryBalloonContentPaddingReporter.current
    // SideEffect runs after every successful composition, so the reporter receives the current
    // padding again on each recomposition, including after a placement change.
    SideEffect { reportAncillaryBalloonContentPadding(contentPadding) }

    // The root box records its coordinates on every positioning. That write is the only source for
    // windowLayoutCoordinates.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { windowLayoutCoordinates = it },
    ) {
        // The background is applied before the padding, so it fills the whole window, including
        // under the panel. The link tracker and pinch gestures come after the padding, so they
        // only see input inside the padded area.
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
            // Non-blank HTML shows the article. Anything else, including whitespace-only HTML,
            // shows a status message.
            if (state.documentHtml.isNotBlank()) {
                val appearanceStyle = LocalAppearanceStyle.current
                // Hyperlink clicks become HyperlinkClicked events. Find results come back as the
                // active match index and match count. Link anchors are recorded on the tracker
                // only when one was supplied.
                ModuleHtmlDocumentContent(
                    state.documentHtml,
                    baseUrl,
                    Modifier
                        .fillMaxSize()
                        .workspaceContentScalePreviewLayer(contentScalePercentage, contentScalePreviewPercentage)
                        .padding(top = appearanceStyle.bible.spaceBeforeParagraphDp.dp),
                    { onEvent(DictionaryWindowUiEvent.HyperlinkClicked(it)) },
                    state.findInArticle.findRequest,
                    { activeMatchIndex, matchCount ->
                        onEvent(DictionaryWindowUiEvent.FindResultReceived(activeMatchIndex, matchCount))
                    },
                    state.moduleAbbreviation,
                    state.htmlStyle,
                    highlightPlainTextRange = state.ttsHighlightPlainTextRange,
                    wordActivationMode = wordActivationMode,
                    onWordActivated = onWordActivated,
                    onHyperlinkAnchor = { activation -> linkTapTracker?.recordLinkAnchor(activation) },
                )
            } else {
                // The fallback message is sized from the study body text, scaled by the committed
                // content scale. The preview scale is applied separately by
                // workspaceContentScalePreviewLayer.
                val appearanceStyle = LocalAppearanceStyle.current
                val density = LocalDensity.current
                val bodyTextStyle = appearanceStyle.study.resolvedBodyTextStyle(appearanceStyle.interfaceAppearance)
                // The factor comes from WorkspaceContentScale for the committed percentage and
                // multiplies both the text size and the paragraph spacing.
                val contentScaleFactor = WorkspaceContentScale.multiplier(contentScalePercentage)
                val scaledTextSizeDp = bodyTextStyle.textSizeDp * contentScaleFactor
                // The status text uses 83% of the scaled body size. Example: a 18dp body at factor
                // 1 gives 14.94dp.
                val smallTextSizeDp = scaledTextSizeDp * 0.83f
                val spaceBeforeParagraphDp = appearanceStyle.bible.spaceBeforeParagraphDp * contentScaleFactor
                // Branch trace: a blank topic picks a lexicon or topic message. A non-blank topic
                // with an available module, a non-blank abbreviation and topicFound false picks a
                // not-found message. Anything else, such as an unavailable module or a found topic
                // without HTML, shows window-not-open.
                val statusMessage = stringResource(
                    when {
                        state.topic.isBlank() -> {
                            if (state.windowKind == DictionaryWindowKind.LEXICON) {
                                Res.string.dictionary_no_strong_number
                            } else {
                                Res.string.dictionary_no_topic
                            }
                        }

                        state.moduleAvailable && state.moduleAbbreviation.isNotBlank() && state.topic.isNotBlank() && !state.topicFound -> {
                            // catalogSearchMiss chooses between the message for all dictionaries
                            // and the one for the selected dictionary only.
                            if (state.catalogSearchMiss) {
                                Res.string.dictionary_article_not_found_in_dictionaries
                            } else {
                                Res.string.dictionary_article_not_found_in_selected_dictionary
                            }
                        }

                        else -> Res.string.dictionary_window_not_open
                    },
                )
                // The preview layer is applied before the top padding, so the previewed scale
                // affects the padded block as a whole.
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

        // The panel is aligned to the placement edge at zIndex 3 and reports its height on every
        // size change. Its callbacks write local state: the expand flag, the TTS menu on a "tts"
        // long click, the TTS anchor bounds and the inline ids that drive overflowButtons.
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
                    // Opening the overflow closes the type menu and the TTS menu before it shows,
                    // so none of these popups overlap when the overflow opens from the panel.
                    windowTypeMenuExpanded = false
                    ttsMenuExpanded = false
                }
                controlButtonsExpanded = expanded
            },
            onControlButtonsConfigure,
            { id ->
                if (id == "tts") {
                    // A long click on "tts" opens the TTS menu and is not forwarded. Any other id
                    // first closes that menu and then goes to the caller's long-click handler.
                    ttsMenuExpanded = true
                } else {
                    ttsMenuExpanded = false
                    onControlButtonLongClick(id)
                }
            },
            { id, bounds ->
                onControlButtonBoundsInWindowChanged(id, bounds)
                // Every reported button bounds value is forwarded to the caller. The TTS button's
                // bounds are also stored as the anchor that AncillaryTtsButtonMenu opens from.
                if (id == "tts") ttsButtonBounds = bounds
            },
            { ids -> inlineButtonIds = ids },
            controlPanelPlacement,
            moduleQuickSelection,
            onModuleClick,
            onEvent,
            windowLayoutCoordinates,
            Modifier
                .align(controlPanelPlacement.controlPanelAlignment)
                .zIndex(3f)
                .onSizeChanged { controlPanelHeightPx = it.height },
        )

        // Shares zIndex 3 with the panel. It gets the measured height, which is 0 before the panel
        // is first measured.
        WorkspaceStatusChipsOverlay(
            controlPanelPlacement,
            controlPanelHeightPx,
            Modifier.zIndex(3f),
        )

        // Every overflow action closes the overlay first. A click becomes ControlButtonClicked.
        // Configure calls the configure callback. A long click follows the same "tts" rule as the
        // panel.
        DictionaryWindowOverflowOverlay(
            controlButtonsExpanded,
            overflowButtons,
            controlPanelPlacement,
            controlPanelHeightPx,
            { controlButtonsExpanded = false },
            {
                // The overlay is closed before the configure callback runs.
                controlButtonsExpanded = false
                onControlButtonsConfigure()
            },
            { id ->
                controlButtonsExpanded = false
                // Overflow clicks use the same event as inline clicks, so the handler cannot tell
                // which surface the click came from.
                onEvent(DictionaryWindowUiEvent.ControlButtonClicked(id))
            },
            { id ->
                controlButtonsExpanded = false
                // Here the overflow is already closed, so opening the TTS menu leaves only that
                // menu open.
                if (id == "tts") {
                    ttsMenuExpanded = true
                } else {
                    ttsMenuExpanded = false
                    onControlButtonLongClick(id)
                }
            },
        )

        // Drawn at zIndex 4, above the panel and the overflow, both at 3. It is anchored to
        // ttsButtonBounds, which stays null until the "tts" button has reported bounds. The
        // language entry only shows the dialog; the other entries map one-to-one to events.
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
            { engine -> onEvent(DictionaryWindowUiEvent.SelectTtsEngine(engine)) },
            { voice -> onEvent(DictionaryWindowUiEvent.SelectTtsVoice(voice)) },
            { ttsLanguageDialogVisible = true },
            Modifier.zIndex(4f),
        )

        // The dialog exists only while the flag is set. Dismiss only hides it. Confirm hides it
        // and then sends the chosen preference.
        if (ttsLanguageDialogVisible) {
            TtsLanguageDialog(
                state.ttsLanguagePreference,
                ttsUiLanguageCode,
                ttsLanguageDisplayNameFor,
                { ttsLanguageDialogVisible = false },
                {
                    // The dialog is hidden before the event is sent, within the same callback.
                    ttsLanguageDialogVisible = false
                    onEvent(DictionaryWindowUiEvent.SetTtsLanguagePreference(it))
                },
                stringResource(Res.string.tts_language_dialog_title),
            )
        }

        // Reuses the Bible book find overlay with match options hidden and option toggles ignored.
        // Match counts come from the dictionary find state through the override parameters.
        // Searching in modules sends ControlButtonClicked with id "html_search".
        if (state.findInArticle.open) {
            FindInBibleBookPanelOverlay(
                true,
                FindInBibleBookState(
                    open = true,
                    query = state.findInArticle.query,
                ),
                controlPanelPlacement,
                controlPanelHeightPx,
                0f,
                false,
                onQueryChanged = { query -> onEvent(DictionaryWindowUiEvent.FindQueryChanged(query)) },
                onOptionToggled = {},
                onPreviousMatch = { onEvent(DictionaryWindowUiEvent.FindGoToPrevious) },
                onNextMatch = { onEvent(DictionaryWindowUiEvent.FindGoToNext) },
                onSearchSubmitted = { query -> onEvent(DictionaryWindowUiEvent.FindSearchSubmitted(query)) },
                onClose = { onEvent(DictionaryWindowUiEvent.FindPanelToggled(open = false)) },
                showMatchOptions = false,
                matchCountOverride = state.findInArticle.matchCount,
                activeMatchIndexOverride = state.findInArticle.activeMatchIndex,
                onSearchInModules = { onEvent(DictionaryWindowUiEvent.ControlButtonClicked("html_search")) },
                searchInModulesIcon = FenvoVanIcons.menuDictionaryArticleSearch,
                searchInModulesContentDescription = stringResource(Res.string.title_search_in_dictionaries),
            )
        }
    }
}

/*
 * The dictionary window control panel: an elevated bar of control buttons,
 * the close button and the primary window mark.
 */
@Composable
private fun DictionaryWindowControlPanel(
    state: DictionaryWindowState,
    windowTypeMenuProps: DictionaryWindowTypeMenuProps?,
    strongModeButton: WindowControlButtonDescriptor,
    isPreferredModule: Boolean,
    isPrimaryDictionaryWindow: Boolean,
    selectedButtons: List<WindowControlButtonDescriptor>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    controlPanelPlacement: ControlPanelPlacement,
    moduleQuickSelection: WindowModuleQuickSelectionUiProps?,
    onModuleClick: () -> Unit,
    onEvent: (DictionaryWindowUiEvent) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    modifier: Modifier = Modifier,
) {
    // When elevation is positive, the shadow uses clip = false, so the panel's children are not
    // clipped to the shadow shape.
    val elevation = panelElevationDp()
    Column(
        modifier = modifier
            .fillMaxWidth()
            // Shadow is drawn only when the panel has a positive elevation
            .then(if (elevation > 0.dp) Modifier.shadow(elevation, clip = false) else Modifier),
    ) {
        val controlColors = windowControlStyleColors()
        val controlButtonWidth = windowControlButtonWidthDp()
        // Fixed-height bar with the chrome background. The Row fills it, and the optional primary
        // mark is a later child of the same Box, so it draws over the Row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(windowControlsHeightDp())
                .background(controlColors.windowControlChromeBackground),
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Takes all width left after the close button through weight 1f. Its maxWidth is
                // the figure the content uses to budget the topic label.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                ) {
                    DictionaryWindowControlPanelContent(
                        windowTypeMenuProps = windowTypeMenuProps,
                        controlButtonWidth = controlButtonWidth,
                        strongModeButton = strongModeButton,
                        onEvent = onEvent,
                        state = state,
                        controlPanelPlacement = controlPanelPlacement,
                        moduleQuickSelection = moduleQuickSelection,
                        onModuleClick = onModuleClick,
                        isPreferredModule = isPreferredModule,
                        selectedButtons = selectedButtons,
                        controlButtonsExpanded = controlButtonsExpanded,
                        onControlButtonsExpandedChange = onControlButtonsExpandedChange,
                        onControlButtonsConfigure = onControlButtonsConfigure,
                        onControlButtonLongClick = onControlButtonLongClick,
                        onInlineButtonIdsChanged = onInlineButtonIdsChanged,
                        windowLayoutCoordinates = windowLayoutCoordinates,
                        onControlButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
                    )
                }
                // Placed outside the weighted area, so the close button keeps its width however
                // narrow the window is. The click lambda is remembered per onEvent.
                DictionaryWindowTrailingIconButton(
                    imageVector = FenvoVanIcons.close,
                    title = stringResource(Res.string.item_close),
                    onClick = remember(onEvent) { { onEvent(DictionaryWindowUiEvent.Close) } },
                )
            }
            // Drawn after the Row at CenterEnd, so the mark sits on top of the bar's trailing
            // edge, next to the close button.
            if (isPrimaryDictionaryWindow) {
                DictionaryPrimaryWindowMark()
            }
        }
    }
}

/**
 * A thin bar whose height is the scaled header icon size, tinted with the primary action
 * foreground at reduced alpha.
 */
@Composable
private fun BoxScope.DictionaryPrimaryWindowMark() {
    val controlColors = windowControlStyleColors()
    val description = stringResource(Res.string.dictionary_primary_window_mark_cd)
    Box(
        modifier = androidx.compose.ui.Modifier
            .align(Alignment.CenterEnd)
            .height(scaledByInterface(UiDimensions.windowHeaderIconSize))
            .width(PrimaryDictionaryWindowMarkWidth)
            .background(controlColors.primaryActionForeground.copy(alpha = 0.40f))
            .semantics {
                // It has no visible text, so this description is the only way accessibility
                // services learn that the window is primary.
                contentDescription = description
            },
    )
}

/**
 * A plain label with no click handling. It shows the topic without the part after '|' and is
 * bounded between the clamped minimum and the budgeted maximum.
 */
@Composable
private fun DictionaryWindowTopicButton(
    topic: String,
    maxWidth: Dp,
) {
    val controlColors = windowControlStyleColors()
    // Example: "  abc | x " displays as "abc". See dictionaryTopicLabelWithoutMorphology for the
    // edge cases.
    val displayTopic = dictionaryTopicLabelWithoutMorphology(topic)
    // When the budget is coerced to 0dp, the minimum also becomes 0dp, so widthIn never gets a
    // minimum larger than its maximum.
    val topicMinWidth = minOf(DictionaryTopicButtonMinWidth, maxWidth)

    Box(
        modifier = androidx.compose.ui.Modifier
            .fillMaxHeight()
            .widthIn(
                min = topicMinWidth,
                max = maxWidth,
            )
            .padding(DictionaryTopicButtonPadding),
        contentAlignment = Alignment.CenterStart,
    ) {
        // One line with an ellipsis, so a long topic truncates inside maxWidth instead of wrapping
        // and pushing the inline area.
        Text(
            text = displayTopic,
            color = controlColors.primaryActionForeground,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Shows whether the current module is the preferred dictionary, with a tooltip around the toggle
 * content.
 */
@Composable
private fun DictionaryWindowPreferredToggle(
    enabled: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    val controlColors = windowControlStyleColors()
    val title = stringResource(Res.string.dictionary_preferred_module_toggle_cd)
    val tip = stringResource(Res.string.tip_toggle_preferred_module)
    // The tint depends on both the highlighted and enabled flags, so a disabled toggle shows its
    // state in a muted color.
    val iconTint = controlColors.windowControlButtonContentColor(highlighted, enabled)

    WindowControlTooltipBox(text = tip) {
        DictionaryWindowPreferredToggleContent(enabled, onClick, highlighted, title, iconTint)
    }
}

/**
 * Uses a Material IconButton with the descriptor's enabled flag. The resolved title serves as both
 * the tooltip text and the icon's content description.
 */
@Composable
private fun DictionaryWindowFixedControlButton(
    button: WindowControlButtonDescriptor,
    onClick: () -> Unit,
) {
    val controlColors: InterfaceStyleColors = windowControlStyleColors()
    val title = stringResource(button.title)
    // The highlighted and enabled flags from the descriptor select the icon tint.
    val iconTint = controlColors.windowControlButtonContentColor(button.highlighted, button.enabled)
    WindowControlTooltipBox(title) {
        IconButton(
            onClick = onClick,
            enabled = button.enabled,
        ) {
            Icon(
                imageVector = button.imageVector,
                contentDescription = title,
                tint = iconTint,
            )
        }
    }
}

/**
 * Used for the close button. It is always enabled and tinted with the secondary action foreground.
 */
@Composable
private fun DictionaryWindowTrailingIconButton(
    imageVector: ImageVector,
    title: String,
    onClick: () -> Unit,
) {
    val controlColors: InterfaceStyleColors = windowControlStyleColors()
    WindowControlTooltipBox(title) {
        IconButton(onClick = onClick) {
            Icon(
                imageVector = imageVector,
                contentDescription = title,
                tint = controlColors.secondaryActionForeground,
            )
        }
    }
}

/**
 * Wraps WindowControlButtonOverlay and adds a reorder action that calls onConfigure. The overlay
 * is aligned to the same edge as the panel.
 */
@Composable
private fun BoxScope.DictionaryWindowOverflowOverlay(
    expanded: Boolean,
    buttons: List<WindowControlButtonDescriptor>,
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeightPx: Int,
    onDismiss: () -> Unit,
    onConfigure: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
) {
    val buttonSettingsLabel = stringResource(Res.string.bible_window_control_buttons_settings_cd)
    // Same mapping as controlPanelAlignment, so the overlay starts from the panel's edge.
    val alignment = when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> Alignment.TopCenter
        ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
    }
    val colors = windowControlStyleColors()
    val trailingActions = listOf(
        WindowControlStripTrailingAction(
            icon = FenvoVanIcons.reorder,
            label = buttonSettingsLabel,
            onClick = onConfigure,
        ),
    )
    WindowControlButtonOverlay(
        expanded = expanded,
        buttons = buttons,
        alignment = alignment,
        // Moves the overlay past the visible part of the control panel.
        offset = remember(controlPanelHeightPx, controlPanelPlacement) {
            {
                // The offset is a lambda evaluated when read, and a negative height is clamped to
                // 0. Example: at 120px, TOP gives (0, 120), shifting the overlay down below the
                // bar, and BOTTOM gives (0, -120), shifting it up above the bar.
                val visibleHeight = controlPanelHeightPx.coerceAtLeast(0)
                when (controlPanelPlacement) {
                    ControlPanelPlacement.TOP -> IntOffset(0, visibleHeight)
                    ControlPanelPlacement.BOTTOM -> IntOffset(0, -visibleHeight)
                }
            }
        },
        onDismiss = onDismiss,
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick,
        trailingActions = trailingActions,
        colors = colors,
    )
}

/**
 * Trims the topic and returns "" for blank input. Otherwise it returns the trimmed text before the
 * first '|'. If that text is empty, as in "|abc", it returns the whole trimmed string "|abc".
 */
private fun dictionaryTopicLabelWithoutMorphology(topic: String): String {
    val trimmed = topic.trim()
    if (trimmed.isEmpty()) {
        return trimmed
    }
    return trimmed.substringBefore('|').trim().ifEmpty { trimmed }
}

/**
 * Edge alignment for the panel itself, matching the overflow alignment chosen in
 * DictionaryWindowOverflowOverlay.
 */
private val ControlPanelPlacement.controlPanelAlignment: Alignment
    get() = when (this) {
        ControlPanelPlacement.TOP -> Alignment.TopCenter
        ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
    }

private fun MutableState<List<String>>.setInlineButtonIds(
    value: List<String>
) {
    this.value = value
}

private fun MutableIntState.readControlPanelHeightPx(): Int = intValue

private fun MutableIntState.setControlPanelHeightPx(
    value: Int
) {
    intValue = value
}

private fun MutableState<LayoutCoordinates?>.readWindowLayoutCoordinates(): LayoutCoordinates? = value

private fun MutableState<LayoutCoordinates?>.setWindowLayoutCoordinates(
    value: LayoutCoordinates?
) {
    this.value = value
}

private fun MutableState<Rect?>.readTtsButtonBounds(): Rect? = value

private fun MutableState<Rect?>.setTtsButtonBounds(
    value: Rect?
) {
    this.value = value
}

private fun MutableState<Boolean>.readTtsMenuExpanded(): Boolean = value

private fun MutableState<Boolean>.setTtsMenuExpanded(
    value: Boolean
) {
    this.value = value
}

private fun MutableState<Boolean>.readTtsLanguageDialogVisible(): Boolean = value

private fun MutableState<Boolean>.setTtsLanguageDialogVisible(
    value: Boolean
) {
    this.value = value
}

private fun Int?.ignoreNullableInt() = Unit

private fun Int.ignoreInt() = Unit

private fun String.ignoreString() = Unit

private fun String.ignoreStringAndRect(bounds: Rect?) = Unit

private fun String.identityString(): String = this

private fun ModuleHtmlWordActivation.ignoreWordActivation() = Unit

private fun FindInBibleBookOption.ignoreFindBookOption() = Unit

// Opening the window type menu closes the control buttons menu.
private fun onWindowTypeMenuExpandedChanged(
    controlButtonsExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
    expanded: Boolean
) {
    // The overflow is closed before the type menu flag is written, the same order as the inline
    // callback in DictionaryWindowScreen.
    if (expanded) {
        setControlButtonsExpanded(controlButtonsExpanded, false)
    }
    setWindowTypeMenuExpanded(windowTypeMenuExpanded, expanded)
}

private fun MutableState<LayoutCoordinates?>.onWindowLayoutChanged(
    coordinates: LayoutCoordinates
) {
    setWindowLayoutCoordinates(coordinates)
}

private fun ((DictionaryWindowUiEvent) -> Unit).onHyperlinkClicked(
    href: String
) {
    invoke(
        DictionaryWindowUiEvent.HyperlinkClicked(href)
    )
}

private fun ((DictionaryWindowUiEvent) -> Unit).onFindResultReceived(
    active: Int,
    count: Int
) {
    invoke(
        DictionaryWindowUiEvent.FindResultReceived(active, count)
    )
}

private fun ModuleHtmlWordActivation.onLinkAnchorTapped(
    linkTapTracker: DictionaryLinkTapTracker?
) {
    linkTapTracker?.recordLinkAnchor(this)
}

// Opening the control buttons menu closes the window type and TTS menus.
private fun onControlButtonsExpandedChanged(
    windowTypeMenuExpanded: MutableState<Boolean>,
    ttsMenuExpanded: MutableState<Boolean>,
    controlButtonsExpanded: MutableState<Boolean>,
    expanded: Boolean
) {
    if (expanded) {
        setWindowTypeMenuExpanded(windowTypeMenuExpanded, false)
        // Only opening the overflow clears the TTS menu; closing the overflow leaves it as it was.
        ttsMenuExpanded.setTtsMenuExpanded(false)
    }
    setControlButtonsExpanded(controlButtonsExpanded, expanded)
}

// A long click on the TTS button opens its menu instead of the generic long-click action.
private fun ((String) -> Unit).onControlButtonLongClick(
    buttonId: String,
    ttsMenuExpanded: MutableState<Boolean>
) {
    if (buttonId == "tts") {
        ttsMenuExpanded.setTtsMenuExpanded(true)
    } else {
        invoke(buttonId)
    }
}

private fun ((String, Rect?) -> Unit).onControlButtonBoundsChanged(
    buttonId: String,
    bounds: Rect?,
    ttsButtonBounds: MutableState<Rect?>
) {
    // The TTS anchor is stored before forwarding. This variant also accepts null bounds and stores
    // them as given.
    if (buttonId == "tts") ttsButtonBounds.setTtsButtonBounds(bounds)
    invoke(buttonId, bounds)
}

private fun MutableState<List<String>>.onInlineButtonIdsChanged(
    ids: List<String>
) {
    setInlineButtonIds(ids)
}

private fun MutableIntState.onControlPanelSizeChanged(
    size: IntSize
) {
    // Writes only when the height actually changed, which avoids a state write on repeated equal
    // measurements.
    if (readControlPanelHeightPx() != size.height) {
        setControlPanelHeightPx(size.height)
    }
}

private fun (() -> Unit).onControlButtonsConfigureFromMenu(
    controlButtonsExpanded: MutableState<Boolean>
) {
    // The overflow is closed before the configure callback runs, as in the inline lambda.
    setControlButtonsExpanded(controlButtonsExpanded, false)
    invoke()
}

private fun ((DictionaryWindowUiEvent) -> Unit).onControlButtonClickFromMenu(
    buttonId: String,
    controlButtonsExpanded: MutableState<Boolean>
) {
    // The overflow is closed, then the click is sent as ControlButtonClicked with the same id.
    setControlButtonsExpanded(controlButtonsExpanded, false)
    invoke(
        DictionaryWindowUiEvent.ControlButtonClicked(buttonId)
    )
}

private fun ((String) -> Unit).onControlButtonLongClickFromMenu(
    buttonId: String,
    controlButtonsExpanded: MutableState<Boolean>,
    ttsMenuExpanded: MutableState<Boolean>
) {
    setControlButtonsExpanded(controlButtonsExpanded, false)
    // The overflow is closed in both branches, and only "tts" opens its menu instead of being
    // forwarded.
    if (buttonId == "tts") {
        ttsMenuExpanded.setTtsMenuExpanded(true)
    } else {
        invoke(buttonId)
    }
}

private fun ((DictionaryWindowUiEvent) -> Unit).onTtsEngineSelected(
    engine: String
) {
    invoke(
        DictionaryWindowUiEvent.SelectTtsEngine(engine)
    )
}

private fun ((DictionaryWindowUiEvent) -> Unit).onTtsVoiceSelected(
    voice: String
) {
    invoke(
        DictionaryWindowUiEvent.SelectTtsVoice(voice)
    )
}

private fun ((DictionaryWindowUiEvent) -> Unit).onTtsLanguagePreferenceSelected(
    preference: NoteTtsLanguagePreference,
    ttsLanguageDialogVisible: MutableState<Boolean>
) {
    // Here the event is sent before the dialog is hidden, the reverse of the order used by the
    // inline confirm callback.
    invoke(
        DictionaryWindowUiEvent.SetTtsLanguagePreference(preference)
    )
    ttsLanguageDialogVisible.setTtsLanguageDialogVisible(false)
}

private fun ((DictionaryWindowUiEvent) -> Unit).onFindQueryChanged(
    query: String
) {
    invoke(
        DictionaryWindowUiEvent.FindQueryChanged(query)
    )
}

private fun ((DictionaryWindowUiEvent) -> Unit).onFindSearchSubmitted(
    query: String
) {
    invoke(
        DictionaryWindowUiEvent.FindSearchSubmitted(query)
    )
}

// Control panel row laid out inside a BoxWithConstraints: the type menu, the strong
// mode button, the module selector, the preferred toggle, the topic button and
// the inline control button area.
@Composable
private fun BoxWithConstraintsScope.DictionaryWindowControlPanelContent(
    windowTypeMenuProps: DictionaryWindowTypeMenuProps?,
    controlButtonWidth: Dp,
    strongModeButton: WindowControlButtonDescriptor,
    onEvent: (DictionaryWindowUiEvent) -> Unit,
    state: DictionaryWindowState,
    controlPanelPlacement: ControlPanelPlacement,
    moduleQuickSelection: WindowModuleQuickSelectionUiProps?,
    onModuleClick: () -> Unit,
    isPreferredModule: Boolean,
    selectedButtons: List<WindowControlButtonDescriptor>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit,
) {
    // The type menu's slot is counted only when the menu is present. The next subtraction of
    // controlButtonWidth is for the strong mode button.
    val typeMenuWidth = if (windowTypeMenuProps != null) controlButtonWidth else 0.dp
    val overflowButtonMinWidth = windowControlInlineAreaMinWidth(controlButtonWidth)
    // Space left for the topic button after all the fixed-width controls
    val topicButtonMaxWidth = (
        maxWidth -
            typeMenuWidth -
            controlButtonWidth -
            ModuleSelectionButtonMaxWidth -
            PreferredDictionaryToggleWidth -
            overflowButtonMinWidth
        ).coerceAtLeast(0.dp)
    // Children are packed from the start. Only the inline area has a weight, so it absorbs
    // whatever width is left.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (windowTypeMenuProps != null) {
            DictionaryWindowTypeMenuButton(
                props = windowTypeMenuProps,
            )
        }
        // The strong mode button sends ControlButtonClicked with its own id. The lambda is
        // remembered per onEvent and descriptor.
        DictionaryWindowFixedControlButton(
            button = strongModeButton,
            onClick = remember(onEvent, strongModeButton) {
                { onEvent(DictionaryWindowUiEvent.ControlButtonClicked(strongModeButton.id)) }
            },
        )
        WindowModuleButton(
            moduleAbbreviation = state.moduleAbbreviation,
            fallbackAbbreviation = "—",
            controlPanelPlacement = controlPanelPlacement,
            quickSelection = moduleQuickSelection,
            onClick = onModuleClick,
            tipText = stringResource(Res.string.tip_dictionary_module_selection),
        )
        // The toggle is disabled while the module abbreviation is blank, and highlighted when the
        // module is the preferred one.
        DictionaryWindowPreferredToggle(
            enabled = state.moduleAbbreviation.isNotBlank(),
            highlighted = isPreferredModule,
            onClick = remember(onEvent) {
                { onEvent(DictionaryWindowUiEvent.SetPreferredDictionary) }
            },
        )
        // A blank topic shows "—", so the label never measures as empty text.
        DictionaryWindowTopicButton(
            topic = state.topic.ifBlank { "—" },
            maxWidth = topicButtonMaxWidth,
        )
        // Gets the remaining width. It reports which ids fit through onInlineButtonIdsChanged and
        // each button's bounds relative to windowLayoutCoordinates.
        DictionaryWindowControlButtonInlineArea(
            buttons = selectedButtons,
            expanded = controlButtonsExpanded,
            onExpandedChange = onControlButtonsExpandedChange,
            onConfigure = onControlButtonsConfigure,
            onButtonClick = remember(onEvent) {
                { buttonId: String -> onEvent(DictionaryWindowUiEvent.ControlButtonClicked(buttonId)) }
            },
            onButtonLongClick = onControlButtonLongClick,
            onInlineButtonIdsChanged = onInlineButtonIdsChanged,
            windowLayoutCoordinates = windowLayoutCoordinates,
            onButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun DictionaryWindowPreferredToggleContent(
    enabled: Boolean,
    onClick: () -> Unit,
    highlighted: Boolean,
    title: String,
    iconTint: Color,
) {
    // Fixed width and full height, clipped to the header icon corner radius. Clicks go through
    // nonFocusableClickable, gated by enabled.
    Box(
        modifier = Modifier
            .width(PreferredDictionaryToggleWidth)
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A check mark when highlighted, otherwise a small dot carrying the title for accessibility.
        if (highlighted) {
            Icon(
                imageVector = FenvoVanIcons.checkBold,
                contentDescription = title,
                modifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
                tint = iconTint,
            )
        } else {
            // The idle dot is drawn in the same tint as the check mark, so the enabled state still
            // shows when the module is not preferred.
            Box(
                modifier = Modifier
                    .size(PreferredDictionaryIdleDotSize.scaledByInterface())
                    .background(iconTint, CircleShape)
                    .semantics { contentDescription = title },
            )
        }
    }
}

/**
 * Header-style fixed button. A highlighted descriptor swaps its icon for
 * FenvoVanIcons.activeVariant instead of only changing the tint.
 */
@Composable
private fun WindowHeaderFixedControlButtonContent(
    button: WindowControlButtonDescriptor,
    onClick: () -> Unit,
    title: String,
    iconTint: Color
) {
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(enabled = button.enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = if (button.highlighted) {
                FenvoVanIcons.activeVariant(button.imageVector)
            } else {
                button.imageVector
            },
            contentDescription = title,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = iconTint
        )
    }
}

/**
 * Header-style trailing button. Unlike DictionaryWindowTrailingIconButton, it is tinted with the
 * supplied colors' primary action foreground.
 */
@Composable
private fun WindowHeaderTrailingIconButtonContent(
    onClick: () -> Unit,
    imageVector: ImageVector,
    title: String,
    controlColors: InterfaceStyleColors
) {
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = title,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = controlColors.primaryActionForeground
        )
    }
}

// Ignores the given value.
private fun ignoreDictionaryWindowOverflowElement(element: String) {
}

/**
 * Plain write of the overflow flag, used by the named helper functions above.
 */
private fun setControlButtonsExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Plain write of the type menu flag, used by onWindowTypeMenuExpandedChanged and
 * onControlButtonsExpandedChanged.
 */
private fun setWindowTypeMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
