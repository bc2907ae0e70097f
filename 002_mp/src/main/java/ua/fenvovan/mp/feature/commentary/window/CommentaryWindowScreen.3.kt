package ua.fenvovan.mp.feature.commentary.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.window.WindowModuleButton
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionUiProps
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_close
import ua.fenvovan.mp.shared.generated.resources.tip_commentary_module_selection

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
    moduleQuickSelection: WindowModuleQuickSelectionUiProps,
    onModuleClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = windowControlStyleColors()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(windowControlsHeightDp())
            .background(colors.windowControlChromeBackground),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This row takes all width left by the close button, so the close button stays at the
        // right edge however many controls are shown.
        Row(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The window type menu button is left out entirely when no menu props are given.
            windowTypeMenuProps?.let { CommentaryWindowTypeMenuButton(it) }
            // Shown only while the window is not synchronized. Restoring sets synchronization back
            // on, which hides the button again.
            CommentaryWindowSyncRestoreButton(
                visible = !state.synchronizeWindow,
                arrowPointsUp = syncRestoreArrowPointsUp,
                onRestore = { onEvent(CommentaryWindowUiEvent.SetSynchronize(true)) },
            )
            WindowModuleButton(
                state = state.moduleAbbreviation,
                separator = "—",
                controlPanelPlacement = controlPanelPlacement,
                quickSelection = moduleQuickSelection,
                onClick = onModuleClick,
                selectionTooltip = stringResource(Res.string.tip_commentary_module_selection),
            )
            // Weighted so the inline buttons get only the width left after the menu, sync and
            // module buttons. Clicks are routed through commentaryWindowControlInlineButtonAction.
            // Overflow placement and button bounds use the window's coordinates, not this row's.
            CommentaryWindowControlButtonInlineArea(
                modifier = Modifier.weight(1f),
                selectedButtons = selectedButtons,
                expanded = controlButtonsExpanded,
                onExpandedChange = onControlButtonsExpandedChange,
                onConfigureRequested = onControlButtonsConfigure,
                onButtonClick = { buttonId ->
                    commentaryWindowControlInlineButtonAction(onEvent, buttonId)
                },
                onButtonLongClick = onControlButtonLongClick,
                onInlineButtonIdsChanged = onInlineButtonIdsChanged,
                overflowAnchorLayoutCoordinates = windowLayoutCoordinates,
                onButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
            )
        }
        // Kept outside the weighted row so it always gets its full size and is never pushed into
        // overflow.
        CommentaryWindowControlIconButton(
            imageVector = FenvoVanIcons.close,
            title = stringResource(Res.string.item_close),
            onClick = { onEvent(CommentaryWindowUiEvent.Close) },
        )
    }
}
