package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.scaledByInterface

@Composable
private fun ColumnScope.windowControlButtonConfigurationDialogContent(
    header: @Composable () -> Unit,
    reorderListScrollState: LazyListState,
    reorderListState: VerticalReorderListState,
    headerContent: @Composable () -> Unit,
    draftArrangement: MutableState<WindowControlButtonArrangement>,
    buttonsById: Map<String, WindowControlButtonDescriptor>,
    selectedItemIds: Set<String>,
    resources: WindowControlButtonConfigurationResources,
    defaultItemIds: List<String>,
    defaultSelectedItemIds: List<String>,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    extraSettingsContent: @Composable ColumnScope.() -> Unit,
) {
    val scrollState = reorderListScrollState
    header()
    // The list's own scrolling is turned off while a row is being reorder-dragged, so the drag
    // gesture is not also taken as a scroll.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(dialogContentPadding()),
        state = scrollState,
        userScrollEnabled = !reorderListState.isReorderDragging,
    ) {
        // The LazyListScope receiver is passed explicitly as the last argument.
        windowControlButtonConfigurationDialogItems(
            headerContent,
            draftArrangement,
            buttonsById,
            selectedItemIds,
            resources,
            reorderListState,
            reorderListScrollState,
            defaultItemIds,
            defaultSelectedItemIds,
            onArrangementChanged,
            extraSettingsContent,
            this,
        )
    }
}

private fun windowControlButtonConfigurationRowSizeChanged(
    rowHeightPx: MutableFloatState,
    size: IntSize,
) {
    // The latest measured row height replaces any earlier value, so later size changes are picked
    // up.
    rowHeightPx.floatValue = size.height.toFloat()
}

// Uses the fallback height until the row has been measured.
private fun windowControlButtonConfigurationRowHeight(
    fallbackRowHeightPx: Float,
    rowHeightPx: MutableFloatState,
): Float {
    val measuredHeight = rowHeightPx.floatValue
    // A height of zero or less counts as not yet measured.
    return if (measuredHeight > 0f) measuredHeight else fallbackRowHeightPx
}

@Composable
private fun windowControlStripActionButtonContent(
    buttonWidth: Dp,
    buttonHeight: Dp,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    colors: InterfaceStyleColors,
) {
    Box(
        modifier = Modifier
            .width(buttonWidth)
            .height(buttonHeight)
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon size follows the interface scale, while the box keeps the exact width and
        // height passed in.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = colors.primaryActionForeground,
        )
    }
}

private fun windowControlIconButtonBoundsChanged(
    windowLayoutCoordinates: LayoutCoordinates?,
    onBoundsInWindowChanged: (Rect) -> Unit,
    coordinates: LayoutCoordinates,
) {
    // Nothing is reported until the window coordinates are available; a later layout pass reports
    // again.
    val windowCoordinates = windowLayoutCoordinates ?: return
    // Converts the button's origin into the coordinate space of windowLayoutCoordinates, so the
    // reported bounds are relative to that layout rather than to the button's parent.
    val topLeft = windowCoordinates.localPositionOf(coordinates, Offset.Zero)
    val size = coordinates.size
    // For example, topLeft (10, 20) and size 40×30 give Rect(left 10, top 20, right 50, bottom
    // 50).
    onBoundsInWindowChanged(
        androidx.compose.ui.geometry.Rect(
            left = topLeft.x,
            top = topLeft.y,
            right = topLeft.x + size.width,
            bottom = topLeft.y + size.height,
        ),
    )
}

/**
 * Registers an empty cleanup; nothing is released when the effect leaves composition.
 */
private fun DisposableEffectScope.windowControlIconButtonDispose(): DisposableEffectResult =
    onDispose { }
