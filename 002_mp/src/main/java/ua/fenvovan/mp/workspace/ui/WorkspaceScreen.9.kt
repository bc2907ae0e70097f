package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.verticalReorderDragGesture
import ua.fenvovan.mp.common.ui.gesture.verticalReorderItemVisual
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_drag_cd

/**
 * Group header row in the workspace menu that can be dragged to a new position while arranging.
 */
@Composable
private fun WorkspaceMenuGroupHeader(
    text: StringResource,
    arranging: Boolean,
    reorderListState: VerticalReorderListState,
    reorderListScrollState: LazyListState,
    reorderKey: String,
    reorderIndex: Int,
    reorderItemCount: Int,
    onMove: (Int) -> Unit,
) {
    val density = LocalDensity.current
    // Stays 0 until the row is measured, and is only updated while arranging, since onSizeChanged
    // is attached only then.
    var rowHeightPx by remember { mutableFloatStateOf(0f) }
    // Scaled touch-target height, used as the row height until a measurement exists.
    val fallbackRowHeightPx = with(density) {
        scaledByInterface(UiDimensions.minimumTouchTargetSize).toPx()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (arranging) {
                    // Uses the same key, index and dragKind as the handle's drag gesture below.
                    Modifier
                        .onSizeChanged { rowHeightPx = it.height.toFloat() }
                        .verticalReorderItemVisual(
                            state = reorderListState,
                            key = reorderKey,
                            index = reorderIndex,
                            dragKind = "workspace_group_headers",
                        )
                } else {
                    // Outside arranging mode the row is neither measured nor drawn as a reorder
                    // item, so rowHeightPx keeps its last value.
                    Modifier
                },
            )
            .padding(
                PaddingValues(
                    start = UiDimensions.spaceXl,
                    top = scaledByInterface(14.dp),
                    bottom = scaledByInterface(UiDimensions.spaceSm),
                ),
            ),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The drag handle only appears in arranging mode.
        if (arranging) {
            DragHandle(
                contentDescription = stringResource(Res.string.workspace_menu_drag_cd),
                modifier = Modifier.verticalReorderDragGesture(
                    state = reorderListState,
                    key = reorderKey,
                    index = reorderIndex,
                    itemCount = reorderItemCount,
                    dragKind = "workspace_group_headers",
                    // Until the row has been measured, the touch target height stands in for it.
                    getRowHeightPx = { rowHeightPx.takeIf { height -> height > 0f } ?: fallbackRowHeightPx },
                    scrollState = reorderListScrollState,
                    false,
                    onMove = onMove,
                ),
                iconSize = WorkspaceDimensions.drawerMenuDragIconSize,
                minimumTouchTargetSize = scaledByInterface(WorkspaceDimensions.drawerMenuDragIconSize),
            )
        }
        // Weight 1f lets the label fill whatever width the handle leaves.
        Text(
            text = stringResource(text),
            modifier = Modifier.weight(1f),
            color = interfaceStyleColors().ancillaryText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

private fun menuItemLongClick(
    item: WorkspaceMenuItemDefinition,
    arranging: Boolean,
    onPerformLong: () -> Unit,
): (() -> Unit)? {
    // While arranging, no item gets a long-click action, so a long press cannot compete with
    // reordering.
    if (arranging) return null
    // Only these three actions have a long-press behavior; every other action returns null.
    return when (item.action) {
        WorkspaceMenuAction.OPEN_REMARKS,
        WorkspaceMenuAction.OPEN_RANDOM_VERSE,
        WorkspaceMenuAction.OPEN_APPEARANCE_STYLE,
        -> onPerformLong

        else -> null
    }
}
