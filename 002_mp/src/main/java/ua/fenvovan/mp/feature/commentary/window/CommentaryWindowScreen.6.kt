package ua.fenvovan.mp.feature.commentary.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors

// Content of the sync-restore button: it keeps its place in the layout while hidden,
// but is then transparent, not clickable and has no content description.
@Composable
private fun CommentaryWindowSyncRestoreButtonContent(
    visible: Boolean,
    onRestore: () -> Unit,
    imageVector: ImageVector,
    title: String,
) {
    // Hiding by alpha instead of leaving the Box out keeps its width reserved, so neighbouring
    // header controls do not shift. Clip comes before the clickable so the press indication stays
    // within the rounded shape.
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .alpha(if (visible) 1f else 0f)
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(enabled = visible, onClick = onRestore),
        contentAlignment = Alignment.Center,
    ) {
        // A null description while hidden keeps accessibility services from announcing a control
        // that cannot be seen or used.
        Icon(
            imageVector = imageVector,
            contentDescription = if (visible) title else null,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = windowControlStyleColors().primaryActionForeground,
        )
    }
}

/**
 * Always enabled; unlike the sync-restore button, its tint comes from the caller's colors.
 */
@Composable
private fun CommentaryWindowControlIconButtonContent(
    onClick: () -> Unit,
    imageVector: ImageVector,
    title: String,
    controlColors: InterfaceStyleColors,
) {
    // Same width, full height and corner radius as the sync-restore button, so header buttons line
    // up.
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
