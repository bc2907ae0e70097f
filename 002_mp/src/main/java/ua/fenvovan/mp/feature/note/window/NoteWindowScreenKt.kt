/*
 * Builds the parts of a note window's control panel and keeps its pop-up menus from being open at
 * the same time. NoteWindowControlPanelContent lays out the panel row, and
 * NoteWindowOverflowOverlay shows the overflow buttons at the panel's edge, pushed past the panel
 * by its measured height. The private handlers each take the MutableState holders they change, so
 * the caller owns the state and passes it in. Opening the overflow closes the window type and TTS
 * menus, and opening the type menu closes the overflow. The button id "tts" is special: it opens
 * the TTS menu and is the only button whose bounds are kept for anchoring.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlButtonOverlay
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_settings_cd
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.shared.generated.resources.item_close

/**
 * Shows the overflow strip on the same edge as the control panel. It adds a reorder action that
 * calls onConfigure, and it passes button clicks and dismissal straight through to
 * WindowControlButtonOverlay.
 */
@Composable
internal fun BoxScope.NoteWindowOverflowOverlay(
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
    // The offset lambda is remembered with the panel height and placement as keys, so a new lambda
    // is built only when one of them changes.
    WindowControlButtonOverlay(
        expanded = expanded,
        buttons = buttons,
        alignment = controlPanelPlacement.getControlPanelAlignment(),
        offset = remember(controlPanelHeightPx, controlPanelPlacement) {
            {
                // The overlay is shifted past the control panel, towards the window content.
                val height = controlPanelHeightPx.coerceAtLeast(0)
                // Worked example: with a 48 px panel, TOP gives IntOffset(0, 48), which moves the
                // overlay down, and BOTTOM gives IntOffset(0, -48), which moves it up. A negative
                // height was clamped to 0 above, so the overlay stays at the edge. Both when
                // blocks here and in getControlPanelAlignment must cover any new placement value.
                when (controlPanelPlacement) {
                    ControlPanelPlacement.TOP -> IntOffset(0, height)
                    ControlPanelPlacement.BOTTOM -> IntOffset(0, -height)
                }
            }
        },
        onDismiss = onDismiss,
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick,
        trailingActions = listOf(
            WindowControlStripTrailingAction(
                icon = FenvoVanIcons.reorder,
                label = buttonSettingsLabel,
                onClick = onConfigure,
            ),
        ),
        colors = windowControlStyleColors(),
    )
}

/**
 * Maps the panel placement to a centered alignment on that edge, so the overlay lines up with the
 * panel it belongs to.
 */
internal fun ControlPanelPlacement.getControlPanelAlignment(): Alignment {
    return when (this) {
        ControlPanelPlacement.TOP -> Alignment.TopCenter
        ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
    }
}

/**
 * Returns a new set of the four note navigation button ids on each call. Because it is a Set,
 * lookups by id do not depend on order.
 */
internal fun notesNavigationButtonIds(): Set<String> {
    return setOf(
        "first",
        "previous",
        "next",
        "last",
    )
}

/**
 * Ignores its argument and can be passed wherever a (String) -> Unit callback is required.
 */
private fun noOpStringCallback(it: String) {
}

/**
 * Does the same as noOpStringCallback.
 */
private fun noOpStringCallbackAlt(it: String) {
}

// Opening the window type menu closes the control buttons overflow.
private fun onWindowTypeMenuExpandedChange(
    controlButtonsExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
    expanded: Boolean,
) {
    // Only opening the menu closes the overflow. Closing the type menu leaves the overflow as it
    // is.
    if (expanded) {
        controlButtonsExpanded.value = false
    }
    windowTypeMenuExpanded.value = expanded
}

// Opening the control buttons overflow closes the window type and TTS menus.
private fun onControlButtonsExpandedChange(
    windowTypeMenuExpanded: MutableState<Boolean>,
    ttsMenuExpanded: MutableState<Boolean>,
    controlButtonsExpanded: MutableState<Boolean>,
    expanded: Boolean,
) {
    // The other menus are closed before the overflow flag is set, so at no point are both recorded
    // as open. Closing the overflow does not touch the other menus.
    if (expanded) {
        windowTypeMenuExpanded.value = false
        ttsMenuExpanded.value = false
    }
    controlButtonsExpanded.value = expanded
}

/**
 * Replaces the whole list of inline ids held by the caller's state.
 */
private fun onInlineButtonIdsChange(
    inlineButtonIds: MutableState<List<String>>,
    ids: List<String>,
) {
    inlineButtonIds.value = ids
}

private fun onInlineButtonClick(
    ttsMenuExpanded: MutableState<Boolean>,
    buttonId: String,
) {
    // Only the "tts" id opens the TTS menu. For any other inline button id, nothing happens here.
    if (buttonId == "tts") {
        ttsMenuExpanded.value = true
    }
}

// Remembers where the TTS button is, so its menu can be anchored to it.
private fun onButtonBoundsChange(
    ttsButtonBounds: MutableState<Rect?>,
    buttonId: String,
    bounds: Rect?,
) {
    // Bounds for every other id are dropped. Passing null for "tts" clears the anchor.
    if (buttonId == "tts") {
        ttsButtonBounds.value = bounds
    }
}

private fun onControlPanelSizeChange(
    controlPanelHeightPx: MutableIntState,
    size: IntSize,
) {
    // The state is written only when the height actually changes. For example, repeated 48 px
    // measurements write once, so code reading this state is not invalidated on every layout pass.
    if (controlPanelHeightPx.intValue != size.height) {
        controlPanelHeightPx.intValue = size.height
    }
}

private fun onOverflowConfigure(
    onControlButtonsConfigure: () -> Unit,
    controlButtonsExpanded: MutableState<Boolean>,
) {
    // The overflow flag is cleared before the callback runs, so the overlay is already dismissed
    // when the configuration action starts.
    controlButtonsExpanded.value = false
    onControlButtonsConfigure()
}

private fun onOverflowButtonClick(
    onControlButtonClick: (String) -> Unit,
    controlButtonsExpanded: MutableState<Boolean>,
    buttonId: String,
) {
    // Same order as onOverflowConfigure: the overflow closes first, then the click is forwarded
    // with its id.
    controlButtonsExpanded.value = false
    onControlButtonClick(buttonId)
}

/**
 * Always closes the overflow. It opens the TTS menu only when the chosen id is "tts", so for other
 * ids this only dismisses the overflow.
 */
private fun closeOverflowAndOpenTtsMenu(
    controlButtonsExpanded: MutableState<Boolean>,
    ttsMenuExpanded: MutableState<Boolean>,
    buttonId: String,
) {
    controlButtonsExpanded.value = false
    if (buttonId == "tts") {
        ttsMenuExpanded.value = true
    }
}

/**
 * Forwards every argument unchanged to NoteWindowScreen. The arguments are named, so their order
 * differs from the parameter list without effect.
 */
@Composable
private fun NoteWindowScreenRecomposition(
    title: String,
    hasOpenNote: Boolean,
    isBrowsingNotes: Boolean,
    canNavigatePrevious: Boolean,
    canNavigateNext: Boolean,
    isReadOnly: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    controlButtonArrangement: NoteWindowControlButtonArrangement,
    windowTypeMenuProps: NoteWindowTypeMenuProps,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonClick: (String) -> Unit,
    onTitleMenuAction: (NotesTitleMenuAction) -> Unit,
    onCloseWindow: () -> Unit,
    modifier: Modifier,
    isMaximized: Boolean,
    isHtmlFormat: Boolean,
    canShare: Boolean,
    spellCheckingEnabled: Boolean,
    ttsSpeaking: Boolean,
    ttsAvailable: Boolean,
    ttsLanguageSummary: String,
    ttsEngineName: String,
    ttsVoiceName: String,
    ttsShowEngineSelection: Boolean,
    ttsShowVoiceSelection: Boolean,
    ttsSubmenuData: TtsEngineVoiceSubmenuData,
    onRestartTtsFromBeginning: () -> Unit,
    onPrepareTtsSubmenuData: () -> Unit,
    onSelectTtsEngine: (String) -> Unit,
    onSelectTtsVoice: (String) -> Unit,
    onEditTtsLanguage: () -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    formattingToolbar: (@Composable () -> Unit)?,
    windowOverlay: (@Composable BoxScope.(controlPanelHeightPx: Int) -> Unit)?,
    countdownBanner: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    NoteWindowScreen(
        title = title,
        hasOpenNote = hasOpenNote,
        isBrowsingNotes = isBrowsingNotes,
        canNavigatePrevious = canNavigatePrevious,
        canNavigateNext = canNavigateNext,
        isReadOnly = isReadOnly,
        controlPanelPlacement = controlPanelPlacement,
        controlButtonArrangement = controlButtonArrangement,
        onControlButtonsConfigure = onControlButtonsConfigure,
        onControlButtonClick = onControlButtonClick,
        onTitleMenuAction = onTitleMenuAction,
        onCloseWindow = onCloseWindow,
        modifier = modifier,
        isMaximized = isMaximized,
        isHtmlFormat = isHtmlFormat,
        canShare = canShare,
        spellCheckingEnabled = spellCheckingEnabled,
        ttsSpeaking = ttsSpeaking,
        ttsAvailable = ttsAvailable,
        ttsLanguageSummary = ttsLanguageSummary,
        ttsEngineName = ttsEngineName,
        ttsVoiceName = ttsVoiceName,
        ttsShowEngineSelection = ttsShowEngineSelection,
        ttsShowVoiceSelection = ttsShowVoiceSelection,
        ttsSubmenuData = ttsSubmenuData,
        windowTypeMenuProps = windowTypeMenuProps,
        onRestartTtsFromBeginning = onRestartTtsFromBeginning,
        onPrepareTtsSubmenuData = onPrepareTtsSubmenuData,
        onSelectTtsEngine = onSelectTtsEngine,
        onSelectTtsVoice = onSelectTtsVoice,
        onEditTtsLanguage = onEditTtsLanguage,
        windowLayoutCoordinates = windowLayoutCoordinates,
        formattingToolbar = formattingToolbar,
        windowOverlay = windowOverlay,
        countdownBanner = countdownBanner,
        content = content,
    )
}

// Control panel row: type menu, title menu, fixed buttons and inline button area,
// followed by the close button.
@Composable
internal fun NoteWindowControlPanelContent(
    onCloseWindow: () -> Unit,
    windowTypeMenuProps: NoteWindowTypeMenuProps?,
    title: String,
    controlPanelPlacement: ControlPanelPlacement,
    hasOpenNote: Boolean,
    onTitleMenuAction: (NotesTitleMenuAction) -> Unit,
    readOnlyButton: WindowControlButtonDescriptor,
    onControlButtonClick: (String) -> Unit,
    formatButton: WindowControlButtonDescriptor,
    openButton: WindowControlButtonDescriptor,
    selectedButtons: List<WindowControlButtonDescriptor>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
) {
    // The outer row fills the width at the shared control height. Its padding is horizontal only,
    // so the panel's vertical size comes from windowControlsHeightDp alone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(windowControlsHeightDp())
            .padding(
                horizontal = UiControlPanelHorizontalPadding,
                vertical = 0.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives this inner row all the width left after the close button, which keeps
        // the close button pinned at the trailing end.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The window type menu button appears only when props are supplied. Without props, the
            // title button starts the row.
            if (windowTypeMenuProps != null) {
                NoteWindowTypeMenuButton(props = windowTypeMenuProps)
            }
            NotesTitleButton(
                title = title,
                controlPanelPlacement = controlPanelPlacement,
                hasOpenNote = hasOpenNote,
                onAction = onTitleMenuAction,
            )
            // Each fixed button sends its own id through onControlButtonClick, which is the same
            // path the inline and overflow buttons use.
            NoteWindowFixedControlButton(
                button = readOnlyButton,
                onClick = { onControlButtonClick(readOnlyButton.id) },
            )
            NoteWindowFixedControlButton(
                button = formatButton,
                onClick = { onControlButtonClick(formatButton.id) },
            )
            NoteWindowFixedControlButton(
                button = openButton,
                onClick = { onControlButtonClick(openButton.id) },
            )
            // Weight 1f gives the inline area only the width left after the type menu, title and
            // fixed buttons. Overflow state, button bounds and the list of inline ids pass through
            // to it, so the caller's handlers can update shared state.
            NoteWindowControlButtonInlineArea(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                buttons = selectedButtons,
                expanded = controlButtonsExpanded,
                onExpandedChange = onControlButtonsExpandedChange,
                onConfigure = onControlButtonsConfigure,
                onButtonClick = onControlButtonClick,
                onButtonLongClick = onControlButtonLongClick,
                onButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
                windowLayoutCoordinates = windowLayoutCoordinates,
                onInlineButtonIdsChanged = onInlineButtonIdsChanged,
            )
        }
        // Sits outside the weighted inner row, so it keeps its place whatever the other buttons
        // take up.
        NoteWindowTrailingIconButton(
            imageVector = FenvoVanIcons.close,
            title = stringResource(Res.string.item_close),
            onClick = onCloseWindow,
        )
    }
}
