package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_delete_set_message
import kotlin.math.max
import kotlin.math.roundToInt

/** Sets the initial top-right position once the popup size is known, unless one is already set. */
private fun ensureInitialPosition(
    anchorWindowBounds: IntRect,
    controlPanelPlacement: ControlPanelPlacement,
    controlHeightPx: Int,
    shadowClearancePx: Int,
    topRightState: MutableState<IntOffset?>,
    hostSize: IntSize,
    popupWidthPx: Int,
    size: IntSize,
) {
    // Skip once a position exists so later re-measures never undo a drag. A zero size means the
    // popup is not measured yet, and placing it then would use a height of 0.
    if (topRight(topRightState) != null || size == IntSize.Zero) return
    val right = anchorWindowBounds.right
    val left = anchorWindowBounds.left
    // When the anchor is narrower than the popup, push the right edge out so the popup's left edge
    // stays on the anchor's left. For example, left 100, right 250 and width 300 give a right edge
    // of 400.
    val effectiveRight = max(right, left + size.width)
    val effectiveTop = when (controlPanelPlacement) {
        // Places the popup just below the top control panel, plus room for its shadow.
        ControlPanelPlacement.TOP -> anchorWindowBounds.top + controlHeightPx + shadowClearancePx
        // Lifts the popup so its bottom sits above the bottom control panel. For example, bottom
        // 1000, control 56, height 400 and clearance 8 give a top of 552.
        ControlPanelPlacement.BOTTOM -> anchorWindowBounds.bottom - controlHeightPx - size.height + shadowClearancePx
    }
    setTopRight(
        topRightState,
        clampTopRight(
            hostSize = hostSize,
            popupWidthPx = popupWidthPx,
            raw = IntOffset(effectiveRight, effectiveTop),
            height = size.height,
        ),
    )
}

/** Measures the width of a link grid label. */
private fun linkGridWidthOf(density: Density, textMeasurer: TextMeasurer, text: String, style: TextStyle): Dp =
    with(density) { textMeasurer.measure(text = text, style = style).size.width.toDp() }

/** Measures the width of a list row text. */
private fun listRowWidthOf(density: Density, textMeasurer: TextMeasurer, style: TextStyle, text: String): Dp =
    with(density) { textMeasurer.measure(text = text, style = style).size.width.toDp() }

/** Popup offset derived from the stored top-right corner, or the hidden offset until it is set. */
private fun Density.popupOffset(
    hiddenOffset: IntOffset,
    topRightState: MutableState<IntOffset?>,
    popupWidthPx: Int,
): IntOffset = topRight(topRightState)?.let { right -> IntOffset(right.x - popupWidthPx, right.y) } ?: hiddenOffset

/** Stores the measured size and sets the initial position if none is set yet. */
private fun onPopupSizeChanged(
    popupSizeState: MutableState<IntSize>,
    anchorWindowBounds: IntRect,
    controlPanelPlacement: ControlPanelPlacement,
    controlHeightPx: Int,
    shadowClearancePx: Int,
    topRightState: MutableState<IntOffset?>,
    hostSize: IntSize,
    popupWidthPx: Int,
    size: IntSize,
) {
    // The size is stored on every change, while the position is set only the first time.
    setPopupSize(popupSizeState, size)
    ensureInitialPosition(
        anchorWindowBounds = anchorWindowBounds,
        controlPanelPlacement = controlPanelPlacement,
        controlHeightPx = controlHeightPx,
        shadowClearancePx = shadowClearancePx,
        topRightState = topRightState,
        hostSize = hostSize,
        popupWidthPx = popupWidthPx,
        size = size,
    )
}

/** Drags the popup top-right corner and keeps it inside the host bounds. */
private fun dragTopRight(
    topRightState: MutableState<IntOffset?>,
    popupSizeState: MutableState<IntSize>,
    hostSize: IntSize,
    popupWidthPx: Int,
    change: PointerInputChange,
    dragAmount: Offset,
) {
    // Drags before the first placement are ignored, because there is no corner to move yet.
    val current = topRight(topRightState) ?: return
    // Each drag event is rounded on its own, so a move under half a pixel in one event causes no
    // movement.
    val next = IntOffset(
        current.x + dragAmount.x.roundToInt(),
        current.y + dragAmount.y.roundToInt(),
    )
    // Clamps with the last stored height, so the whole popup stays inside the host.
    setTopRight(
        topRightState,
        clampTopRight(hostSize, popupWidthPx, next, popupSize(popupSizeState).height),
    )
}

/** Emits one row per user-defined cross-reference item. */
private fun LazyListScope.lazyListContent(
    state: UserDefinedCrossReferencesState,
    colors: InterfaceStyleColors,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    listArrow: String,
) {
    itemsIndexed(state.items) { index, item ->
        UserDefinedCrossReferenceRow(
            index = index,
            item = item,
            state = state,
            colors = colors,
            onEvent = onEvent,
            listArrow = listArrow,
        )
    }
}

@Composable
private fun deleteSetConfirmButton(onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,) {
    DestructiveActionButton(onClick = { onEvent(UserDefinedCrossReferencesUiEvent.ConfirmDeleteSet) }) {
        Text("OK")
    }
}

@Composable
private fun dismissDeleteSetButton(onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,) {
    SecondaryActionButton(onClick = { onEvent(UserDefinedCrossReferencesUiEvent.DismissDeleteSet) }) {
        Text("NO")
    }
}

@Composable
private fun deleteSetMessage(confirm: UserDefinedDeleteSetConfirm,) {
    Text(
        text = stringResource(
            Res.string.user_defined_cross_references_delete_set_message,
            confirm.abbreviation,
            confirm.entryCount,
        ),
    )
}

@Composable
private fun selectorItemLabel(it: String,) = it
