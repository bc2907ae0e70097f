/*
 * Builds the commentary window: the module's HTML content fills the space above a control panel,
 * and several overlays sit in the same root box on top of them: the window-type menu, an overflow
 * menu of control buttons, a speech menu, a speech-language dialog and an optional find bar. The
 * screen keeps its own remembered UI state: which popup is open, which buttons the panel shows
 * inline, the panel's height and each button's bounds. The panel reports the inline ids and the
 * bounds upward, and the menus read them back to anchor themselves and to list only the buttons
 * not already inline. Opening the window-type menu or the control-button menu closes the other two
 * popups. User actions and content callbacks become CommentaryWindowUiEvent values passed to
 * onEvent, and the commentary state itself is only read.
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

/**
 * Takes all commentary data, scale values and speech labels from the caller and sends every change
 * back through onEvent or a dedicated callback. The content-scale preview and commit callbacks
 * pass straight through to the HTML view without any change here.
 */
@Composable
fun CommentaryWindowScreen(
    state: CommentaryWindowState,
    baseUrl: String,
    modifier: Modifier = Modifier,
    linkTapTracker: DictionaryLinkTapTracker? = null,
    windowTypeMenuProps: CommentaryWindowTypeMenuProps,
    controlPanelPlacement: ControlPanelPlacement,
    syncRestoreArrowPointsUp: Boolean,
    controlButtonArrangement: CommentaryWindowControlButtonArrangement,
    isMaximized: Boolean,
    isFavorite: Boolean,
    favoriteEnabled: Boolean,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    pinchChangesContentScale: Boolean,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int) -> Unit = {},
    moduleQuickSelection: WindowModuleQuickSelectionUiProps,
    onModuleClick: () -> Unit = {},
    onControlButtonsConfigure: () -> Unit = {},
    onControlButtonLongClick: (String) -> Unit = {},
    ttsLanguageSummary: String,
    ttsEngineName: String,
    ttsVoiceName: String,
    ttsShowEngineSelection: Boolean,
    ttsShowVoiceSelection: Boolean,
    ttsSubmenuData: TtsEngineVoiceSubmenuData,
    ttsUiLanguageCode: String,
    ttsLanguageDisplayNameFor: (String) -> String = { it },
    wordActivationMode: ModuleHtmlWordActivationMode,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    onEvent: (CommentaryWindowUiEvent) -> Unit,
) {
    // Set only by the speech menu's language entry, and cleared when the dialog is dismissed or a
    // preference is chosen.
    val ttsLanguageDialogVisible = remember { mutableStateOf(false) }
    // True while the overflow menu of control buttons is open. Opening it closes the window-type
    // and speech menus.
    val controlButtonsExpanded = remember { mutableStateOf(false) }
    // Changed only through onWindowTypeMenuExpandedChanged, so opening it always closes the other
    // two popups.
    val windowTypeMenuExpanded = remember { mutableStateOf(false) }
    // Ids the panel reports as shown inline. The overflow menu removes them from selectedButtons,
    // so each selected button shows in only one place; for example, selected [a, b, c] with inline
    // [a, b] gives a menu of [c].
    val inlineButtonIds = remember { mutableStateOf<List<String>>(emptyList()) }
    val controlPanelHeightPx = remember { mutableIntStateOf(0) }
    // Coordinates of the root box, captured on every layout pass and handed to the panel together
    // with the callback that reports button bounds in window space.
    val windowLayoutCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Button id to bounds. The overflow menu receives the whole map, while the speech menu anchors
    // to the "tts" entry, which is null until that button has reported bounds.
    val controlButtonBounds = remember { mutableStateOf<Map<String, Rect>>(emptyMap()) }
    // Opened by a long-click on the "tts" button, whether it is in the panel or in the overflow
    // menu.
    val ttsMenuExpanded = remember { mutableStateOf(false) }
    // Expanding closes the control-button and speech menus first. Collapsing clears only this
    // menu's flag.
    val onWindowTypeMenuExpandedChanged: (Boolean) -> Unit = { expanded ->
        if (expanded) {
            controlButtonsExpanded.value = false
            ttsMenuExpanded.value = false
        }
        windowTypeMenuExpanded.value = expanded
    }
    // Children declared later in this Box are drawn above earlier ones, so the menus, dialog and
    // find bar overlay the content column in declaration order.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { windowLayoutCoordinates.value = it },
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The weight gives the HTML view all the height left after the control panel has been
            // measured.
            Box(modifier = Modifier.weight(1f)) {
                // Hyperlink clicks and find results become UI events. Link-anchor activations go
                // to the tracker and are dropped when no tracker was passed in.
                ModuleHtmlView(
                    state = state,
                    baseUrl = baseUrl,
                    contentScalePercentage = contentScalePercentage,
                    contentScalePreviewPercentage = contentScalePreviewPercentage,
                    pinchChangesContentScale = pinchChangesContentScale,
                    onContentScalePreviewChanged = onContentScalePreviewChanged,
                    onContentScaleCommitted = onContentScaleCommitted,
                    wordActivationMode = wordActivationMode,
                    onWordActivated = onWordActivated,
                    onHyperlinkClick = { href -> onEvent(CommentaryWindowUiEvent.HyperlinkClicked(href)) },
                    onFindResultsChanged = { activeMatchIndex, matchCount ->
                        onEvent(CommentaryWindowUiEvent.FindResultReceived(activeMatchIndex, matchCount))
                    },
                    onLinkAnchorActivated = { linkTapTracker?.recordLinkAnchor(it) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Mirrors the window-type rule: expanding the overflow menu from the panel first
            // closes the window-type and speech menus.
            CommentaryWindowControlPanel(
                state = state,
                windowTypeMenuProps = windowTypeMenuProps,
                selectedButtons = controlButtonArrangement.selectedButtons,
                controlButtonsExpanded = controlButtonsExpanded.value,
                onControlButtonsExpandedChange = { expanded ->
                    if (expanded) {
                        windowTypeMenuExpanded.value = false
                        ttsMenuExpanded.value = false
                    }
                    controlButtonsExpanded.value = expanded
                },
                onControlButtonsConfigure = onControlButtonsConfigure,
                // "tts" opens the speech menu, "share" reports a module defect, anything else goes to the caller
                onControlButtonLongClick = { buttonId ->
                    if (buttonId == "tts") ttsMenuExpanded.value = true
                    else if (buttonId == "share") onEvent(CommentaryWindowUiEvent.ReportModuleDefect)
                    else onControlButtonLongClick(buttonId)
                },
                onControlButtonBoundsInWindowChanged = { buttonId, bounds ->
                    controlButtonBounds.value = if (bounds == null) {
                        // A null rect removes the id from the map, and removing an id that is not
                        // present leaves the map as it was.
                        controlButtonBounds.value - buttonId
                    } else {
                        // Builds a new map each time, so the state registers the change. A later
                        // rect for the same id replaces the earlier one.
                        controlButtonBounds.value + (buttonId to bounds)
                    }
                },
                windowLayoutCoordinates = windowLayoutCoordinates.value,
                onInlineButtonIdsChanged = { inlineButtonIds.value = it },
                onEvent = onEvent,
                syncRestoreArrowPointsUp = syncRestoreArrowPointsUp,
                controlPanelPlacement = controlPanelPlacement,
                moduleQuickSelection = moduleQuickSelection,
                onModuleClick = onModuleClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        if (controlPanelHeightPx.intValue != size.height) {
                            // Writes only when the height differs, so a size callback with an
                            // unchanged height causes no state write.
                            controlPanelHeightPx.intValue = size.height
                        }
                    },
            )
        }
        // Receives the shared expand callback, so opening it from here follows the same closing
        // rule as everywhere else.
        CommentaryWindowTypeMenu(
            props = windowTypeMenuProps,
            expanded = windowTypeMenuExpanded.value,
            onExpandedChange = onWindowTypeMenuExpandedChanged,
            isMaximized = isMaximized,
            isFavorite = isFavorite,
            favoriteEnabled = favoriteEnabled,
        )
        // Every action in this menu closes it first. A long-click then routes like the panel's:
        // "tts" opens the speech menu, "share" sends ReportModuleDefect, and any other id goes to
        // the caller. Because of this order, the overflow menu and the speech menu do not stay
        // open together on this path.
        CommentaryWindowControlButtonsMenu(
            expanded = controlButtonsExpanded.value,
            buttonIds = controlButtonArrangement.selectedButtons.filterNot { it in inlineButtonIds.value },
            controlButtonBounds = controlButtonBounds.value,
            onDismissRequest = { controlButtonsExpanded.value = false },
            onConfigure = {
                controlButtonsExpanded.value = false
                onControlButtonsConfigure()
            },
            onButtonClick = { buttonId ->
                controlButtonsExpanded.value = false
                onEvent(CommentaryWindowUiEvent.ControlButtonClicked(buttonId))
            },
            onButtonLongClick = { buttonId ->
                controlButtonsExpanded.value = false
                if (buttonId == "tts") ttsMenuExpanded.value = true
                else if (buttonId == "share") onEvent(CommentaryWindowUiEvent.ReportModuleDefect)
                else onControlButtonLongClick(buttonId)
            },
        )
        // Choosing the language entry closes this menu before it shows the dialog. Selecting an
        // engine or a voice only sends the event and leaves the menu's open flag unchanged.
        CommentaryWindowTtsMenu(
            expanded = ttsMenuExpanded.value,
            anchorBounds = controlButtonBounds.value["tts"],
            languageSummary = ttsLanguageSummary,
            engineName = ttsEngineName,
            voiceName = ttsVoiceName,
            showEngineSelection = ttsShowEngineSelection,
            showVoiceSelection = ttsShowVoiceSelection,
            submenuData = ttsSubmenuData,
            onDismissRequest = { ttsMenuExpanded.value = false },
            onLanguageRequested = {
                ttsMenuExpanded.value = false
                ttsLanguageDialogVisible.value = true
            },
            onEngineSelected = { onEvent(CommentaryWindowUiEvent.SelectTtsEngine(it)) },
            onVoiceSelected = { onEvent(CommentaryWindowUiEvent.SelectTtsVoice(it)) },
        )
        // Reads the current preference from state. A selection sends the event first and then
        // hides the dialog.
        CommentaryTtsLanguageDialog(
            visible = ttsLanguageDialogVisible.value,
            currentPreference = state.ttsLanguagePreference,
            uiLanguageCode = ttsUiLanguageCode,
            languageDisplayNameFor = ttsLanguageDisplayNameFor,
            onDismissRequest = { ttsLanguageDialogVisible.value = false },
            onPreferenceSelected = { preference ->
                onEvent(CommentaryWindowUiEvent.SetTtsLanguagePreference(preference))
                ttsLanguageDialogVisible.value = false
            },
        )
        // Shown only while state.findState is non-null and pinned to the top-start corner over the
        // content. Query edits and submitted searches are forwarded as separate events.
        state.findState?.let { findState ->
            CommentaryWindowFindBar(
                state = findState,
                onQueryChange = { query -> onEvent(CommentaryWindowUiEvent.FindQueryChanged(query)) },
                onBookOptionSelected = {},
                onSearch = { query -> onEvent(CommentaryWindowUiEvent.FindSearchSubmitted(query)) },
                modifier = Modifier.align(Alignment.TopStart),
            )
        }
    }
}

/**
 * Wraps the control buttons in a Box and turns each clicked id into a ControlButtonClicked event.
 * Unlike the main panel, it provides no long-click routing and no bounds reporting.
 */
@Composable
private fun CommentaryWindowControl(
    buttonIds: List<String>,
    onEvent: (CommentaryWindowUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        CommentaryWindowControlButtons(
            buttonIds = buttonIds,
            onButtonClick = { onEvent(CommentaryWindowUiEvent.ControlButtonClicked(it)) },
        )
    }
}
