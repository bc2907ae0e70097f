package ua.fenvovan.mp.feature.commentary.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionUiProps

// The control panel: a column that fills the width, with a shadow when the panel elevation
// is positive, and the commentary window controls inside it.
@Composable
private fun CommentaryWindowControlPanel(
    state: CommentaryWindowState,
    windowTypeMenuProps: CommentaryWindowTypeMenuProps,
    selectedButtons: List<WindowControlButtonDescriptor>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    onEvent: (CommentaryWindowUiEvent) -> Unit,
    syncRestoreArrowPointsUp: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    moduleQuickSelection: WindowModuleQuickSelectionUiProps,
    onModuleClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val elevation = panelElevationDp()
    // The shadow is added only when the elevation is above zero, so zero or a negative value
    // leaves the panel flat. It comes after fillMaxWidth, so it is drawn around the full-width
    // bounds. With clip = false, the controls are not cut to the shadow's shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (elevation > 0.dp) Modifier.shadow(elevation = elevation, clip = false) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Every argument is passed on unchanged. This panel adds only the full-width column and
        // the optional shadow. A new control parameter must be threaded through both signatures.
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
