package ua.fenvovan.mp.feature.commentary.window

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlButtonOverlay
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_settings_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_progress
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_chapter
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_fragment
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_verse
import ua.fenvovan.mp.shared.generated.resources.commentaries_not_open
import ua.fenvovan.mp.shared.generated.resources.tip_commentaries_sync_button

@Composable
private fun CommentaryWindowSyncRestoreButton(
    visible: Boolean,
    arrowPointsUp: Boolean,
    onRestore: () -> Unit
) {
    val title = stringResource(Res.string.tip_commentaries_sync_button)
    val imageVector = if (arrowPointsUp) FenvoVanIcons.OriginalSyncUp else FenvoVanIcons.OriginalSyncDown

    // An empty tooltip text is passed while the button is hidden, so no tooltip shows for a button
    // that can't be seen.
    WindowControlTooltipBox(
        if (visible) title else ""
    ) {
        commentaryWindowSyncRestoreButtonContent(visible, onRestore, imageVector, title)
    }
}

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
        commentaryWindowControlIconButtonContent(onClick, imageVector, title, controlColors)
    }
}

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
            icon = FenvoVanIcons.Reorder,
            contentDescription = buttonSettingsLabel,
            onClick = onConfigure
        )
    )
    // Shifts the overlay by the visible control panel height, away from the panel's edge.
    val overlayOffset = remember(controlPanelHeightPx, controlPanelPlacement) {
        {
            // A negative height is treated as zero, so the overlay is never pulled past the
            // panel's edge. The whole lambda is remembered per height and placement, so the same
            // instance is reused until one of them changes.
            val offsetYPx = controlPanelHeightPx.coerceAtLeast(0)

            IntOffset(
                x = 0,
                y = when (controlPanelPlacement) {
                    ControlPanelPlacement.TOP -> offsetYPx
                    // With the panel at the bottom, the shift is upward. For example, a height of
                    // 48 gives y = -48, while at the top it gives y = 48.
                    ControlPanelPlacement.BOTTOM -> -offsetYPx
                }
            )
        }
    }

    WindowControlButtonOverlay(
        expanded = expanded,
        inlineButtons = buttons,
        controlPanelAlignment = controlPanelAlignment,
        overlayOffset = overlayOffset,
        onDismiss = onDismiss,
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick,
        trailingActions = trailingActions,
        controlColors = controlColors
    )
}

private fun commentaryWindowBodyMessage(state: CommentaryWindowState): StringResource {
    // Order matters: loading wins over a missing module, and a missing module wins over any show
    // mode, so the "not open" text never shows during loading.
    return when {
        state.loading -> Res.string.commentaries_for_verse_progress
        !state.moduleAvailable -> Res.string.commentaries_not_open
        state.showMode == CommentaryShowMode.SHOWN_FRAGMENT -> Res.string.commentaries_none_for_current_fragment
        state.showMode == CommentaryShowMode.CURRENT_CHAPTER -> Res.string.commentaries_none_for_current_chapter
        else -> Res.string.commentaries_none_for_current_verse
    }
}

/**
 * This maps placements to alignments the same way as the `when` inside the overflow overlay, which
 * means the two must stay in step.
 */
private val ControlPanelPlacement.controlPanelAlignment: Alignment
    get() = when (this) {
        ControlPanelPlacement.TOP -> Alignment.TopCenter
        ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
    }
