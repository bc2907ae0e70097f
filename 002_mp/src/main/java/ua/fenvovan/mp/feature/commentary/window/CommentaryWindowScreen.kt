/*
 * Draws a commentary window as a stack of layers in one Box: a body with the module HTML article
 * or an italic status message, a control bar pinned to the top or bottom edge, status chips, an
 * overflow overlay, a TTS menu, a TTS language dialog and a find panel. Window state and props
 * come in as parameters, and user actions go out as CommentaryWindowUiEvent values through onEvent
 * or through the caller's callbacks. The screen remembers the local UI state: which menus are
 * open, which button ids fit inline, the measured panel height and button bounds in window
 * coordinates. The children report these values back through callbacks. The control button list is
 * built from the state, ordered by the arrangement and split between the inline area and the
 * overflow overlay. The measured panel height is used to place the chips, the overflow overlay and
 * the find panel.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.shadow
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.feature.bible.window.WindowModuleButton
import ua.fenvovan.mp.shared.generated.resources.item_close
import ua.fenvovan.mp.shared.generated.resources.tip_commentary_module_selection
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonOverlay
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_settings_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_progress
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_chapter
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_fragment
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_verse
import ua.fenvovan.mp.shared.generated.resources.commentaries_not_open
import ua.fenvovan.mp.shared.generated.resources.tip_commentaries_sync_button
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp

// Commentary window: the article body, the control panel with its overflow menu,
// the TTS menu and language dialog, and the in-article find panel.
@Composable
fun CommentaryWindowScreen(
    state: CommentaryWindowState, baseUrl: String?,
    modifier: Modifier = Modifier, linkTapTracker: DictionaryLinkTapTracker? = null,
    windowTypeMenuProps: CommentaryWindowTypeMenuProps? = null,
    controlPanelPlacement: ControlPanelPlacement = ControlPanelPlacement.BOTTOM,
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
    // This is kept as a plain MutableState read through .value rather than a delegate, and
    // remember holds it only across recompositions.
    val ttsLanguageDialogVisible = remember { mutableStateOf(false) }
    // The button list is rebuilt only when one of these keys changes. The full HTML string is a
    // key, so any change to the text rebuilds the list even though only its blankness is passed
    // on.
    val allButtons = remember(
        state.showMode, state.documentHtml, state.moduleAvailable, isMaximized, isFavorite, favoriteEnabled, state.ttsAvailable, state.ttsSpeaking
    ) {
        // The second argument is true only when the HTML has non-whitespace content, which is the
        // same test the body uses to choose the article over the status message.
        commentaryWindowControlButtons(
            state.showMode,
            !state.documentHtml.isBlank(),
            state.moduleAvailable, isMaximized, favoriteEnabled, isFavorite, state.ttsAvailable, state.ttsSpeaking
        )
    }
    // associateBy keeps the last button when two buttons share an id.
    val buttonsById = remember(allButtons) { allButtons.associateBy { button -> button.id } }
    // The order comes from the arrangement, and mapNotNull drops any arranged id that has no
    // button in the current list. For example, an arranged "tts" disappears while
    // commentaryWindowControlButtons does not produce it.
    val selectedButtons = remember(allButtons, controlButtonArrangement) { CommentaryWindowControlButtonArrangements.orderedSelectedItemIds(controlButtonArrangement).mapNotNull(buttonsById::get) }
    var controlButtonsExpanded by remember { mutableStateOf(false) }
    var windowTypeMenuExpanded by remember { mutableStateOf(false) }
    // The inline area writes this through onInlineButtonIdsChanged. It starts empty, so until the
    // first report every selected button counts as overflow.
    var inlineButtonIds by remember { mutableStateOf<List<String>>(emptyList()) }
    // This stays 0 until the panel is first measured by onSizeChanged. It feeds the status chips,
    // the overflow overlay offset and the find panel.
    var controlPanelHeightPx by remember { mutableIntStateOf(0) }
    // Set from the outer Box by onGloballyPositioned and passed to the inline area so it can
    // report button bounds relative to the whole window.
    var windowLayoutCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The map is keyed by button id, and only the "tts" entry is read here, as the anchor of the
    // TTS menu.
    var controlButtonBounds by remember { mutableStateOf<Map<String, Rect>>(emptyMap()) }
    var ttsMenuExpanded by remember { mutableStateOf(false) }
    // Opening one menu closes the others.
    val resolvedWindowTypeMenuProps = windowTypeMenuProps?.copy(expanded = windowTypeMenuExpanded, onExpandedChange = { expanded ->
        if (expanded) {
            controlButtonsExpanded = false
            ttsMenuExpanded = false
        }
        windowTypeMenuExpanded = expanded
    })
    // Overflow keeps the selected order minus the inline ids. For example, with selected [a, b, c,
    // d] and inline [a, b], the overflow is [c, d].
    val overflowButtons = remember(selectedButtons, inlineButtonIds) {
        val inlineIdSet = inlineButtonIds.toSet()
        selectedButtons.filter { button -> button.id !in inlineIdSet }
    }
    // The panel height is reserved only on the side where the panel sits. With BOTTOM placement,
    // the top padding is 0 and the bottom padding equals the panel height; the horizontal margin
    // applies on both sides.
    val panelHorizontalPadding = windowMarginDp()
    val panelHeight = windowControlsHeightDp()
    val topContentPadding = if (controlPanelPlacement == ControlPanelPlacement.TOP) panelHeight else 0.dp
    val bottomContentPadding = if (controlPanelPlacement == ControlPanelPlacement.BOTTOM) panelHeight else 0.dp
    val ancillaryContentPadding = PaddingValues(start = panelHorizontalPadding, top = topContentPadding, end = panelHorizontalPadding, bottom = bottomContentPadding)
    val reportAncillaryContentPadding = LocalAncillaryBalloonContentPaddingReporter.current
    // SideEffect runs after every successful composition, so the reporter receives the current
    // padding each time, not only when it changes.
    SideEffect { reportAncillaryContentPadding(ancillaryContentPadding) }
    // Children are composed in order, and zIndex 3 and 4 lift the panel, chips and TTS menu above
    // the body regardless of that order.
    Box(
        modifier = modifier.fillMaxSize().onGloballyPositioned { windowLayoutCoordinates = it }
    ) {
        // The background is applied before the padding, so it also fills the strip under the
        // control panel. The link tap modifier is added only when a tracker is given, and pinch
        // gestures cover the whole body.
        Box(
            modifier = Modifier.fillMaxSize().background(studyBackground).padding(ancillaryContentPadding).then(linkTapTracker?.modifier ?: Modifier).contentScalePinchGestures(
                pinchChangesContentScale, contentScalePercentage, contentScalePreviewPercentage,
                onContentScalePreviewChanged, onContentScaleCommitted
            )
        ) {
            if (!state.documentHtml.isBlank()) {
                // The find request goes into the HTML view, and each result comes back as a
                // FindResultReceived event carrying the match index and count.
                ModuleHtmlDocumentContent(
                    documentHtml = state.documentHtml, baseUrl = baseUrl, modifier = Modifier.fillMaxSize().workspaceContentScalePreviewLayer(contentScalePercentage, contentScalePreviewPercentage),
                    onHyperlinkClick = { href -> onEvent(CommentaryWindowUiEvent.HyperlinkClicked(href)) },
                    findRequest = state.findInArticle.findRequest, onFindResult = { index, count -> onEvent(CommentaryWindowUiEvent.FindResultReceived(index, count)) },
                    sourceModuleAbbreviation = state.moduleAbbreviation, htmlStyle = state.htmlStyle,
                    highlightPlainTextRange = state.ttsHighlightPlainTextRange, wordActivationMode = wordActivationMode ?: ModuleHtmlWordActivationMode.DOUBLE_TAP, onWordActivated = onWordActivated,
                    onHyperlinkAnchor = { activation -> linkTapTracker?.recordLinkAnchor(activation) }
                )
            } else {
                // The message font size is the body text size times the scale multiplier times
                // 0.83. For example, 20 dp at a multiplier of 1.5 gives 20 × 1.5 × 0.83 = 24.9.
                // The top spacing scales the Bible paragraph spacing by the same multiplier.
                val density = LocalDensity.current; val bodyStyle = appearance.study.resolvedBodyTextStyle(appearance.interfaceAppearance)
                val scale = WorkspaceContentScale.multiplier(contentScalePercentage)
                val fontSize = styleFontSize(density, (bodyStyle.textSizeDp * scale) * 0.83f)
                val topSpacing = (appearance.bible.spaceBeforeParagraphDp * scale).dp
                Text(
                    text = stringResource(commentaryWindowBodyMessage(state)),
                    modifier = Modifier.fillMaxWidth().workspaceContentScalePreviewLayer(contentScalePercentage, contentScalePreviewPercentage).padding(top = topSpacing),
                    color = colors.foreground, fontStyle = FontStyle.Italic, textAlign = TextAlign.Center, fontSize = fontSize, lineHeight = UiDimensions.windowStatusMessageLineHeight
                )
            }
        }
        // The panel is aligned to its configured edge, and every size change stores its height in
        // pixels for the overlays that must clear it.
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
            onControlButtonBoundsInWindowChanged = { buttonId, bounds -> controlButtonBounds = if (bounds == null) controlButtonBounds - buttonId else controlButtonBounds + (buttonId to bounds) },
            windowLayoutCoordinates = windowLayoutCoordinates,
            onInlineButtonIdsChanged = { ids -> inlineButtonIds = ids },
            onEvent = onEvent, syncRestoreArrowPointsUp = syncRestoreArrowPointsUp, controlPanelPlacement = controlPanelPlacement,
            moduleQuickSelection = moduleQuickSelection, onModuleClick = onModuleClick,
            modifier = Modifier.align(controlPanelPlacement.controlPanelAlignment).zIndex(3f).onSizeChanged { controlPanelHeightPx = it.height }
        )
        WorkspaceStatusChipsOverlay(
            controlPanelPlacement = controlPanelPlacement, controlPanelHeightPx = controlPanelHeightPx,
            modifier = Modifier.zIndex(3f)
        )
        // Every action in the overflow overlay first closes it, and then forwards a configure
        // request, a ControlButtonClicked event or the long-press handling.
        CommentaryWindowOverflowOverlay(
            expanded = controlButtonsExpanded, buttons = overflowButtons, controlPanelPlacement = controlPanelPlacement,
            controlPanelHeightPx = controlPanelHeightPx, onDismiss = { controlButtonsExpanded = false },
            onConfigure = {
                controlButtonsExpanded = false
                onControlButtonsConfigure()
            },
            onButtonClick = { buttonId ->
                controlButtonsExpanded = false
                onEvent(CommentaryWindowUiEvent.ControlButtonClicked(buttonId))
            },
            onButtonLongClick = { buttonId ->
                controlButtonsExpanded = false
                if (buttonId == "tts") {
                    ttsMenuExpanded = true
                    onEvent(CommentaryWindowUiEvent.PrepareTtsEngineVoiceSubmenu)
                } else onControlButtonLongClick(buttonId)
            }
        )
        // The anchor is null while the "tts" button has no reported bounds, for example when it
        // sits in the overflow or is not selected at all.
        AncillaryTtsButtonMenu(
            expanded = ttsMenuExpanded, anchorBoundsInWindow = controlButtonBounds["tts"], languageSummary = ttsLanguageSummary,
            engineName = ttsEngineName, voiceName = ttsVoiceName, showEngineSelection = ttsShowEngineSelection, showVoiceSelection = ttsShowVoiceSelection, submenuData = ttsSubmenuData,
            onDismissRequest = { ttsMenuExpanded = false }, onRestartFromBeginning = { onEvent(CommentaryWindowUiEvent.RestartTtsFromBeginning) }, onPrepareSubmenuData = { onEvent(CommentaryWindowUiEvent.PrepareTtsEngineVoiceSubmenu) },
            onSelectEngine = { onEvent(CommentaryWindowUiEvent.SelectTtsEngine(it)) }, onSelectVoice = { onEvent(CommentaryWindowUiEvent.SelectTtsVoice(it)) },
            onEditLanguage = { ttsLanguageDialogVisible.value = true }, modifier = Modifier.zIndex(4f)
        )
        // Saving closes the dialog and then emits SetTtsLanguagePreference, while dismissing only
        // closes it.
        if (ttsLanguageDialogVisible.value) {
            TtsLanguageDialog(
                initialPreference = state.ttsLanguagePreference, uiLanguageCode = ttsUiLanguageCode,
                languageDisplayNameFor = ttsLanguageDisplayNameFor, onDismiss = { ttsLanguageDialogVisible.value = false },
                onSave = {
                    ttsLanguageDialogVisible.value = false
                    onEvent(CommentaryWindowUiEvent.SetTtsLanguagePreference(it))
                },
                title = stringResource(Res.string.tts_language_dialog_title)
            )
        }
        // The Bible book find overlay is reused with open fixed to true, no auto-hide and
        // panelHiddenPx at 0. Match options are hidden and toggles ignored, and the match count
        // and active index come from the commentary state. Searching in modules sends
        // ControlButtonClicked("html_search").
        if (state.findInArticle.open) {
            FindInBibleBookPanelOverlay(
                open = true, state = FindInBibleBookState(open = true, query = state.findInArticle.query),
                controlPanelPlacement = controlPanelPlacement, controlPanelHeightPx = controlPanelHeightPx, panelHiddenPx = 0f, controlPanelAutoHide = false, showMatchOptions = false,
                onQueryChanged = { onEvent(CommentaryWindowUiEvent.FindQueryChanged(it)) },
                onOptionToggled = {}, onPreviousMatch = { onEvent(CommentaryWindowUiEvent.FindGoToPrevious) }, onNextMatch = { onEvent(CommentaryWindowUiEvent.FindGoToNext) },
                onSearchSubmitted = { onEvent(CommentaryWindowUiEvent.FindSearchSubmitted(it)) }, onClose = { onEvent(CommentaryWindowUiEvent.FindPanelToggled(false)) },
                matchCountOverride = state.findInArticle.matchCount, activeMatchIndexOverride = state.findInArticle.activeMatchIndex,
                onSearchInModules = { onEvent(CommentaryWindowUiEvent.ControlButtonClicked("html_search")) },
                searchInModulesIcon = FenvoVanIcons.menuCommentarySearch, searchInModulesContentDescription = stringResource(Res.string.title_search_in_commentaries)
            )
        }
    }
}

// The control panel: a column that fills the width, with a shadow when the panel elevation
// is positive, and the commentary window controls inside it.
@Composable
private fun CommentaryWindowControlPanel(
    state: CommentaryWindowState,
    windowTypeMenuProps: CommentaryWindowTypeMenuProps?,
    selectedButtons: List<WindowControlButtonDescriptor>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onControlButtonBoundsInWindowChanged: (String, Rect?) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    onEvent: (CommentaryWindowUiEvent) -> Unit,
    syncRestoreArrowPointsUp: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    moduleQuickSelection: WindowModuleQuickSelectionUiProps?,
    onModuleClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The shadow is added only for a positive elevation, and clip = false lets it draw outside the
    // column bounds.
    val elevation = panelElevationDp()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (elevation > 0.dp) Modifier.shadow(elevation = elevation, clip = false) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CommentaryWindowControl(
            state = state,
            windowTypeMenuProps = windowTypeMenuProps,
            selectedButtons = selectedButtons,
            controlButtonsExpanded = controlButtonsExpanded,
            onControlButtonsExpandedChange = onControlButtonsExpandedChange,
            onControlButtonsConfigure = onControlButtonsConfigure,
            onControlButtonLongClick = onControlButtonLongClick,
            onControlButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
            windowLayoutCoordinates = windowLayoutCoordinates,
            onInlineButtonIdsChanged = onInlineButtonIdsChanged,
            onEvent = onEvent,
            syncRestoreArrowPointsUp = syncRestoreArrowPointsUp,
            controlPanelPlacement = controlPanelPlacement,
            moduleQuickSelection = moduleQuickSelection,
            onModuleClick = onModuleClick,
        )
    }
}

// Control bar of the commentary window: the window type menu, the sync-restore button,
// the module button, the inline control buttons and the close button.
@Composable
private fun CommentaryWindowControl(
    state: CommentaryWindowState,
    windowTypeMenuProps: CommentaryWindowTypeMenuProps?,
    selectedButtons: List<WindowControlButtonDescriptor>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onControlButtonBoundsInWindowChanged: (String, Rect?) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    onEvent: (CommentaryWindowUiEvent) -> Unit,
    syncRestoreArrowPointsUp: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    moduleQuickSelection: WindowModuleQuickSelectionUiProps?,
    onModuleClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The leading row takes weight 1, which keeps the close button at the trailing end. Inside
    // that row, the inline area takes weight 1, which is the width left after the type menu, sync
    // and module buttons.
    val colors = windowControlStyleColors()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(windowControlsHeightDp())
            .background(colors.windowControlChromeBackground),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The type menu button appears only when the caller supplies its props.
            windowTypeMenuProps?.let { CommentaryWindowTypeMenuButton(it) }
            // The sync-restore button shows only while synchronizeWindow is false, and tapping it
            // sends SetSynchronize(true).
            CommentaryWindowSyncRestoreButton(
                visible = !state.synchronizeWindow,
                arrowPointsUp = syncRestoreArrowPointsUp,
                onRestore = { onEvent(CommentaryWindowUiEvent.SetSynchronize(true)) },
            )
            // The module button receives "—" as its fallback abbreviation and the same quick
            // selection and click handler the screen was given.
            WindowModuleButton(
                moduleAbbreviation = state.moduleAbbreviation,
                fallbackAbbreviation = "—",
                controlPanelPlacement = controlPanelPlacement,
                quickSelection = moduleQuickSelection,
                onClick = onModuleClick,
                tipText = stringResource(Res.string.tip_commentary_module_selection),
            )
            CommentaryWindowControlButtonInlineArea(
                modifier = Modifier.weight(1f),
                buttons = selectedButtons,
                expanded = controlButtonsExpanded,
                onExpandedChange = onControlButtonsExpandedChange,
                onConfigure = onControlButtonsConfigure,
                onButtonClick = { buttonId ->
                    commentaryWindowControlInlineButtonAction(onEvent, buttonId)
                },
                onButtonLongClick = onControlButtonLongClick,
                onInlineButtonIdsChanged = onInlineButtonIdsChanged,
                windowLayoutCoordinates = windowLayoutCoordinates,
                onButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
            )
        }
        CommentaryWindowControlIconButton(
            imageVector = FenvoVanIcons.close,
            title = stringResource(Res.string.item_close),
            onClick = { onEvent(CommentaryWindowUiEvent.Close) },
        )
    }
}

/**
 * Wraps the sync-restore content in a tooltip. The tooltip text is empty while the button is
 * hidden, and arrowPointsUp chooses between the up and down sync icons.
 */
@Composable
private fun CommentaryWindowSyncRestoreButton(
    visible: Boolean,
    arrowPointsUp: Boolean,
    onRestore: () -> Unit
) {
    val title = stringResource(Res.string.tip_commentaries_sync_button)
    val imageVector = if (arrowPointsUp) FenvoVanIcons.originalSyncUp else FenvoVanIcons.originalSyncDown

    WindowControlTooltipBox(
        if (visible) title else ""
    ) {
        CommentaryWindowSyncRestoreButtonContent(visible, onRestore, imageVector, title)
    }
}

/**
 * Wraps a fixed icon button in a tooltip that shows the title. The window control colors are read
 * here once and passed into the content.
 */
@Composable
private fun CommentaryWindowControlIconButton(
    imageVector: ImageVector,
    title: String,
    onClick: () -> Unit
) {
    val controlColors = windowControlStyleColors()

    WindowControlTooltipBox(
        title
    ) {
        CommentaryWindowControlIconButtonContent(onClick, imageVector, title, controlColors)
    }
}

/**
 * Anchors the control button overflow strip to the same edge as the panel and shifts it off the
 * panel by the measured height. A single trailing action opens the button configuration.
 */
@Composable
private fun BoxScope.CommentaryWindowOverflowOverlay(
    expanded: Boolean,
    buttons: List<WindowControlButtonDescriptor>,
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeightPx: Int,
    onDismiss: () -> Unit,
    onConfigure: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = { _ -> }
) {
    val buttonSettingsLabel = stringResource(Res.string.bible_window_control_buttons_settings_cd)
    val controlPanelAlignment = when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> Alignment.TopCenter
        ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
    }
    val controlColors = windowControlStyleColors()
    val trailingActions = listOf(
        WindowControlStripTrailingAction(
            icon = FenvoVanIcons.reorder,
            label = buttonSettingsLabel,
            onClick = onConfigure
        )
    )
    // Shifts the overlay by the visible control panel height, away from the panel's edge.
    val overlayOffset = remember(controlPanelHeightPx, controlPanelPlacement) {
        {
            // For example, with a height of 120 px and BOTTOM placement, y = -120, which moves the
            // overlay up above the panel; with TOP placement, y = 120. Negative heights are
            // clamped to 0. The lambda is remembered with these two keys, so a new one is created
            // only when they change.
            val offsetYPx = controlPanelHeightPx.coerceAtLeast(0)

            IntOffset(
                x = 0,
                y = when (controlPanelPlacement) {
                    ControlPanelPlacement.TOP -> offsetYPx
                    ControlPanelPlacement.BOTTOM -> -offsetYPx
                }
            )
        }
    }

    WindowControlButtonOverlay(
        expanded = expanded,
        buttons = buttons,
        alignment = controlPanelAlignment,
        offset = overlayOffset,
        onDismiss = onDismiss,
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick,
        trailingActions = trailingActions,
        colors = controlColors
    )
}

/**
 * The checks run in priority order: loading wins, then a missing module, then the show mode. For
 * example, loading with no module shows the progress text. Any show mode other than the two named
 * ones gets the verse message.
 */
private fun commentaryWindowBodyMessage(state: CommentaryWindowState): StringResource {
    return when {
        state.loading -> Res.string.commentaries_for_verse_progress
        !state.moduleAvailable -> Res.string.commentaries_not_open
        state.showMode == CommentaryShowMode.SHOWN_FRAGMENT -> Res.string.commentaries_none_for_current_fragment
        state.showMode == CommentaryShowMode.CURRENT_CHAPTER -> Res.string.commentaries_none_for_current_chapter
        else -> Res.string.commentaries_none_for_current_verse
    }
}

/**
 * Maps the panel placement to the edge alignment used for the control panel itself.
 */
private val ControlPanelPlacement.controlPanelAlignment: Alignment
    get() = when (this) {
        ControlPanelPlacement.TOP -> Alignment.TopCenter
        ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
    }

// Content of the sync-restore button: it keeps its place in the layout while hidden,
// but is then transparent, not clickable and has no content description.
@Composable
private fun CommentaryWindowSyncRestoreButtonContent(
    visible: Boolean,
    onRestore: () -> Unit,
    imageVector: ImageVector,
    title: String,
) {
    // The button keeps its width and full height while hidden. The clip comes before the click
    // modifier, so anything the click draws is bounded by the rounded corners.
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .alpha(if (visible) 1f else 0f)
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(enabled = visible, onClick = onRestore),
        contentAlignment = Alignment.Center,
    ) {
        // The tint is read here from windowControlStyleColors rather than being passed in as for
        // the close button.
        Icon(
            imageVector = imageVector,
            contentDescription = if (visible) title else null,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = windowControlStyleColors().primaryActionForeground,
        )
    }
}

/**
 * Builds the same rounded, full-height slot as the sync button, but it is always visible and
 * always clickable.
 */
@Composable
private fun CommentaryWindowControlIconButtonContent(
    onClick: () -> Unit,
    imageVector: ImageVector,
    title: String,
    controlColors: InterfaceStyleColors,
) {
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = title,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = controlColors.primaryActionForeground,
        )
    }
}

// No-op callback used by the overflow overlay.
private val overflowOverlayIgnoredCallback: (String) -> Unit = {}

// An inline control button click is sent on as a control button event.
private fun commentaryWindowControlInlineButtonAction(onEvent: (CommentaryWindowUiEvent) -> Unit, buttonId: String) {
    onEvent(CommentaryWindowUiEvent.ControlButtonClicked(buttonId))
}
