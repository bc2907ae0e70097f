package ua.fenvovan.mp.feature.note.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_close

// Control panel row: type menu, title menu, fixed buttons and inline button area,
// followed by the close button.
@Composable
private fun NoteWindowControlPanelContent(
    onCloseWindow: () -> Unit,
    windowTypeMenuProps: NoteWindowTypeMenuProps?,
    title: String,
    controlPanelPlacement: ControlPanelPlacement,
    hasOpenNote: Boolean,
    onTitleMenuAction: (String) -> Unit,
    readOnlyButton: WindowControlButtonDescriptor,
    onControlButtonClick: (String) -> Unit,
    formatButton: WindowControlButtonDescriptor,
    openButton: WindowControlButtonDescriptor,
    selectedButtons: List<String>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
) {
    // Vertical padding is zero so the height set by windowControlsHeightDp is not reduced.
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
        // This inner row takes all width left after the close button, so the close button stays
        // pinned to the trailing edge however many controls precede it.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The type menu is left out entirely when no props are given, and the title moves to
            // the start.
            if (windowTypeMenuProps != null) {
                NoteWindowTypeMenuButton(props = windowTypeMenuProps)
            }
            NotesTitleButton(
                title = title,
                placement = controlPanelPlacement,
                canOpenMyNotes = hasOpenNote,
                onAction = onTitleMenuAction,
            )
            // The fixed buttons share the panel's click handler and tell themselves apart only by
            // the id they pass.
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
            // Weighted inside the inner row, this area gets only the width left after the menus
            // and the three fixed buttons. Those widths change with the title, so which selected
            // buttons it shows inline is reported through onInlineButtonIdsChanged rather than
            // taken as given.
            NoteWindowControlButtonInlineArea(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                selectedButtons = selectedButtons,
                isExpanded = controlButtonsExpanded,
                onExpandedChange = onControlButtonsExpandedChange,
                onConfigure = onControlButtonsConfigure,
                onButtonClick = onControlButtonClick,
                onButtonLongClick = onControlButtonLongClick,
                onButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
                windowLayoutCoordinates = windowLayoutCoordinates,
                onInlineButtonIdsChanged = onInlineButtonIdsChanged,
            )
        }
        // Kept outside the weighted row so that crowding in the inline area never pushes it out of
        // view.
        NoteWindowTrailingIconButton(
            imageVector = FenvoVanIcons.close,
            title = stringResource(Res.string.item_close),
            onClick = onCloseWindow,
        )
    }
}
