package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.taskDialogTitleTextStyle
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.dialogContentVerticalSpacing
import ua.fenvovan.mp.common.ui.style.dialogHeaderTitlePadding
import ua.fenvovan.mp.common.ui.style.dialogStandardBodyPadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.common.ui.style.dialogVerticalBarPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
internal fun WindowControlButtonOverflowPanel(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButton>,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit,
    trailingActions: List<WindowControlTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f,
    attachedEdge: WindowControlStripAttachedEdge? = null,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The strip needs its width limit in whole pixels. For example, a 120.4dp limit at density
        // 2 becomes 241px.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val density = LocalDensity.current
            // No fillWidth is passed here, so the strip's own default applies.
            WindowControlButtonIconStrip(
                buttons = buttons,
                maxWidthPx = with(density) { maxWidth.roundToPx() },
                onButtonClick = onButtonClick,
                onButtonLongClick = onButtonLongClick,
                trailingActions = trailingActions,
                colors = colors,
                elevationScale = elevationScale,
                attachedEdge = attachedEdge,
            )
        }
    }
}

@Composable
fun BoxScope.WindowControlButtonOverlay(
    expanded: Boolean,
    buttons: List<WindowControlButton>,
    alignment: Alignment,
    offset: () -> IntOffset,
    onDismiss: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f,
) {
    // When collapsed, neither scrim nor panel is composed, so taps reach the content underneath.
    if (!expanded) return
    // The scrim is composed before the panel so that the panel draws above it and keeps its own
    // taps.
    WindowControlOverflowDismissScrim(onDismiss = onDismiss)
    // Any button press closes the overlay before the action runs.
    WindowControlButtonOverflowPanel(
        modifier = Modifier
            .align(alignment)
            .offset { offset() },
        buttons = buttons,
        onButtonClick = { buttonId ->
            onDismiss()
            onButtonClick(buttonId)
        },
        onButtonLongClick = { buttonId ->
            onDismiss()
            onButtonLongClick(buttonId)
        },
        trailingActions = trailingActions,
        colors = colors,
        elevationScale = elevationScale,
    )
}

@Composable
fun WindowControlButtonDockedOverflowStrip(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButton>,
    attachedEdge: WindowControlStripAttachedEdge,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
) {
    // Colors are resolved once here, so the strip never receives null from this entry point.
    val resolvedColors = colors ?: interfaceStyleColors()
    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterEnd,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val density = LocalDensity.current
            // With fillWidth off, the strip keeps the width of its icons and sits at the end edge
            // of the box.
            WindowControlButtonIconStrip(
                buttons = buttons,
                maxWidthPx = with(density) { maxWidth.roundToPx() },
                onButtonClick = onButtonClick,
                onButtonLongClick = onButtonLongClick,
                trailingActions = trailingActions,
                colors = resolvedColors,
                fillWidth = false,
                attachedEdge = attachedEdge,
            )
        }
    }
}

@Composable
fun WindowControlButtonConfigurationDialog(
    buttonIds: List<String>,
    selectedButtonIds: List<String>,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit,
    onResetToDefaults: (() -> Unit)? = null,
    resources: WindowControlButtonConfigurationResources,
) {
    // These keys are fixed at first composition, so a reset restores the lists the dialog opened
    // with, even if the caller passes new ones later.
    val defaultItemIds = remember { buttonIds }
    val defaultSelectedItemIds = remember { selectedButtonIds }
    // The draft is also seeded only once. Later changes to buttonIds or selectedButtonIds do not
    // replace it while the dialog stays composed.
    val draftArrangement = remember {
        mutableStateOf(
            WindowControlButtonArrangement(
                itemIds = buttonIds,
                selectedIds = selectedButtonIds,
            ),
        )
    }

    // The draft is updated locally as well as reported, so the check list shows each edit at once
    // without waiting for the caller to recompose the dialog.
    fun updateArrangement(arrangement: WindowControlButtonArrangement) {
        draftArrangement.value = arrangement
        onArrangementChanged(arrangement)
    }

    TaskDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dialogTitleHeaderPadding()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(resources.title),
                    modifier = Modifier
                        .weight(1f)
                        .dialogHeaderTitlePadding(),
                    color = interfaceStyleColors().foreground,
                    style = taskDialogTitleTextStyle(),
                )
                // Without a reset callback the draft falls back to the initial arrangement.
                SquareIconButton(
                    {
                        // With a callback, the caller owns the reset and the draft is not changed
                        // here.
                        if (onResetToDefaults != null) {
                            onResetToDefaults()
                        } else {
                            updateArrangement(WindowControlButtonArrangement(defaultItemIds, defaultSelectedItemIds))
                        }
                    },
                    FenvoVanIcons.restore,
                    stringResource(resources.resetLabel),
                )
                TaskDialogCloseIconButton(
                    onDismiss,
                    contentDescription = stringResource(resources.closeContentDescription),
                )
            }
        },
        contentModifier = Modifier
            .padding(dialogVerticalBarPadding)
            .padding(dialogStandardBodyPadding),
    ) {
        // The candidate list comes from the current parameter, while the checked and ordered state
        // comes from the draft.
        WindowControlButtonConfigTreeCheckList(
            buttonIds = buttonIds,
            arrangement = draftArrangement.value,
            onArrangementChanged = { arrangement ->
                updateArrangement(arrangement)
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .padding(top = dialogContentVerticalSpacing),
        )
    }
}
