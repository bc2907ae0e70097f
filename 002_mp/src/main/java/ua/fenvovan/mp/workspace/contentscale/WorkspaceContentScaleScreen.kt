package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.style.StyleTextStyle

private val ContentScalePanelWidth = 280.dp

private val ContentScalePanelMargin = 6.dp

private val ContentScalePanelHorizontalPadding = 10.dp

private val ContentScalePanelContentPadding = 8.dp

private val ContentScaleGroupSpacing = 20.dp

private val ContentScaleCompactIconButtonSize = 32.dp

private val ContentScaleAncillaryLabelWidth = 40.dp

private val ContentScaleSliderRowHeight = 20.dp

private val ContentScaleSliderTrackHeight = 2.dp

private val ContentScaleSliderThumbSize = 12.dp

private val ContentScaleStepperToSliderGap = 2.dp

private val ContentScaleSampleHorizontalMargin = 20.dp

private const val ContentScaleAdjustmentStep = 1

@Composable
fun WorkspaceContentScaleScreen(
    state: WorkspaceContentScaleState,
    bibleBodyTextStyle: StyleTextStyle,
    studyBodyTextStyle: StyleTextStyle,
    notesBodyTextStyle: StyleTextStyle,
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    TrackUiOverlay(false)
    // Back is reported as Cancel, the same event as any other cancellation.
    OverlayBackHandler {
        onEvent(WorkspaceContentScaleUiEvent.Cancel)
    }

    val colors = interfaceStyleColors()
    val panelShape = RoundedCornerShape(UiDimensions.dialogCornerRadius)
    val panelElevation = panelElevationDp()
    // Hoisted here so the focus effect and the panel scroll the same state.
    val scrollState = rememberScrollState()
    // Shared by the panel, which raises it, and the dialog, which clears it; plain remember, so it
    // is not saved across configuration changes.
    val showCopyConfirm = remember { mutableStateOf(false) }

    // Scroll the samples so that the section of the focused content is in view.
    LaunchedEffect(state.focus) {
        when (state.focus) {
            WorkspaceContentScaleFocus.BIBLE -> scrollState.scrollTo(0)
            // Positions are fractions of the current scroll range: with maxValue 1200, STUDY
            // scrolls to 300 and NOTES to 800 (integer division, so fractions round down).
            WorkspaceContentScaleFocus.STUDY -> scrollState.scrollTo(scrollState.maxValue / 4)
            WorkspaceContentScaleFocus.NOTES -> scrollState.scrollTo(scrollState.maxValue * 2 / 3)
            WorkspaceContentScaleFocus.INTERFACE -> scrollState.scrollTo(scrollState.maxValue)
        }
    }
    // The dialog needs both the flag and a Bible window; without a Bible window a raised flag
    // shows nothing.
    if (showCopyConfirm.value && state.hasBibleWindow) {
        AppAlertDialog(
            onDismissRequest = remember {
                { showCopyConfirm.value = false }
            },
            confirmButton = { copyConfirmConfirmButton(onEvent, showCopyConfirm) },
            dismissButton = { copyConfirmDismissButton(showCopyConfirm) },
            text = { copyConfirmContent(state, colors) },
        )
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The BoxWithConstraints scope is passed on so the panel can size itself against the
        // available constraints.
        workspaceContentScalePanel(
            panelElevation = panelElevation,
            panelShape = panelShape,
            onEvent = onEvent,
            scrollState = scrollState,
            state = state,
            bibleBodyTextStyle = bibleBodyTextStyle,
            studyBodyTextStyle = studyBodyTextStyle,
            notesBodyTextStyle = notesBodyTextStyle,
            showCopyConfirm = showCopyConfirm,
            scope = this,
        )
    }
}
