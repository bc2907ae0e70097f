package ua.fenvovan.mp.feature.note.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowControlButtonContentColor
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

// Control panel of the note window and its fixed and trailing control buttons.
// Used here, declared elsewhere in this file:
// @Composable private fun NoteWindowFixedControlButtonContent(button: WindowControlButtonDescriptor, onClick: () -> Unit, title: String, iconTint: Color)
// @Composable private fun NoteWindowTrailingIconButtonContent(onClick: () -> Unit, imageVector: ImageVector, title: String, controlColors: InterfaceStyleColors)
// @Composable private fun NoteWindowControlPanelMainRow(onCloseWindow: () -> Unit, windowTypeMenuProps: NoteWindowTypeMenuProps, title: String, controlPanelPlacement: ControlPanelPlacement, hasOpenNote: Boolean, onTitleMenuAction: (NotesTitleMenuAction) -> Unit, readOnlyButton: WindowControlButtonDescriptor, onControlButtonClick: (String) -> Unit, formatButton: WindowControlButtonDescriptor, openButton: WindowControlButtonDescriptor, selectedButtons: List<WindowControlButtonDescriptor>, controlButtonsExpanded: Boolean, onControlButtonsExpandedChange: (Boolean) -> Unit, onControlButtonsConfigure: () -> Unit, onControlButtonLongClick: (String) -> Unit, onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit, windowLayoutCoordinates: LayoutCoordinates?, onInlineButtonIdsChanged: (List<String>) -> Unit)
@Composable
private fun NoteWindowControlPanel(
    title: String,
    hasOpenNote: Boolean,
    readOnlyButton: WindowControlButtonDescriptor,
    formatButton: WindowControlButtonDescriptor,
    openButton: WindowControlButtonDescriptor,
    windowTypeMenuProps: NoteWindowTypeMenuProps,
    selectedButtons: List<WindowControlButtonDescriptor>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    onControlButtonClick: (String) -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    onTitleMenuAction: (NotesTitleMenuAction) -> Unit,
    onCloseWindow: () -> Unit,
    controlPanelPlacement: ControlPanelPlacement,
    formattingToolbar: @Composable (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    val panelElevation = panelElevationDp()
    val controlColors = windowControlStyleColors()
    // The shadow is added only for an elevation above zero; a zero elevation adds no shadow
    // modifier at all. It comes before the background and uses clip = false, so it is drawn
    // outside the panel rather than cutting into its content.
    val panelModifier = modifier
        .fillMaxWidth()
        .then(if (panelElevation > 0.dp) Modifier.shadow(panelElevation, clip = false) else Modifier)
        .background(controlColors.windowControlChromeBackground)
    Column(
        modifier = panelModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The main row is built once, so both placements pass it the same arguments. Only its
        // position relative to the toolbar changes.
        val mainRow: @Composable () -> Unit = {
            NoteWindowControlPanelMainRow(
                onCloseWindow = onCloseWindow,
                windowTypeMenuProps = windowTypeMenuProps,
                title = title,
                controlPanelPlacement = controlPanelPlacement,
                hasOpenNote = hasOpenNote,
                onTitleMenuAction = onTitleMenuAction,
                readOnlyButton = readOnlyButton,
                onControlButtonClick = onControlButtonClick,
                formatButton = formatButton,
                openButton = openButton,
                selectedButtons = selectedButtons,
                controlButtonsExpanded = controlButtonsExpanded,
                onControlButtonsExpandedChange = onControlButtonsExpandedChange,
                onControlButtonsConfigure = onControlButtonsConfigure,
                onControlButtonLongClick = onControlButtonLongClick,
                onControlButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
                windowLayoutCoordinates = windowLayoutCoordinates,
                onInlineButtonIdsChanged = onInlineButtonIdsChanged
            )
        }
        // TOP puts the main row above the formatting toolbar and BOTTOM puts it below. A null
        // toolbar leaves only the main row, so every placement shows the main row exactly once.
        when (controlPanelPlacement) {
            ControlPanelPlacement.TOP -> {
                mainRow()
                formattingToolbar?.invoke()
            }
            ControlPanelPlacement.BOTTOM -> {
                formattingToolbar?.invoke()
                mainRow()
            }
        }
    }
}

@Composable
private fun NoteWindowFixedControlButton(
    button: WindowControlButtonDescriptor,
    onClick: () -> Unit
) {
    val controlColors = windowControlStyleColors()
    // The title is resolved once and used both as the tooltip text and by the button content, so
    // the two always match.
    val title = stringResource(button.title)
    // The icon tint depends on both the highlighted and enabled flags of the descriptor. A
    // disabled or highlighted button therefore changes colour without any other state here.
    val iconTint = controlColors.windowControlButtonContentColor(
        highlighted = button.highlighted,
        enabled = button.enabled
    )
    WindowControlTooltipBox(title) {
        NoteWindowFixedControlButtonContent(button, onClick, title, iconTint)
    }
}

@Composable
private fun NoteWindowTrailingIconButton(
    imageVector: ImageVector,
    title: String,
    onClick: () -> Unit
) {
    // Unlike the fixed button, this takes an already resolved title and no descriptor. The whole
    // colour set goes to the content, which picks its own colours.
    val controlColors = windowControlStyleColors()
    WindowControlTooltipBox(title) {
        NoteWindowTrailingIconButtonContent(onClick, imageVector, title, controlColors)
    }
}
