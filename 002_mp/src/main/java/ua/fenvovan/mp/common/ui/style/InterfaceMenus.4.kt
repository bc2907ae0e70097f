package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope

@Composable
fun Modifier.windowControlPopupSurface(background: Color, elevationScale: Float = 1f): Modifier {
    // elevationScale multiplies the panel elevation: 1f keeps it, 0.5f halves it.
    return interfacePopupElevation(panelElevationDp() * elevationScale)
        .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
        .background(background)
}

private fun MutableIntState.getEndRoomPx(): Int = intValue

private fun MutableIntState.setEndRoomPx(v: Int) { intValue = v }

private fun MutableIntState.getSideRoomPx(): Int = intValue

private fun MutableIntState.setSideRoomPx(v: Int) { intValue = v }

private fun MutableState<Boolean>.getDismissOnClickOutside(): Boolean = value

private fun MutableState<Boolean>.setDismissOnClickOutside(v: Boolean) { value = v }

private fun MutableState<Boolean>.getSwallowNextOutsideDismiss(): Boolean = value

private fun MutableState<Boolean>.setSwallowNextOutsideDismiss(v: Boolean) { value = v }

// Keeps the menu at least as wide as the widest width measured so far.
private fun MeasureScope.measureDropdownMenu(
    widestMenuWidthPx: IntArray,
    measurable: androidx.compose.ui.layout.Measurable,
    constraints: androidx.compose.ui.unit.Constraints,
): MeasureResult {
    // Capped at maxWidth because a minWidth above maxWidth is invalid for Constraints. For
    // example, widest 300, max 250 and min 0 give 250.
    val expandedMinWidth = maxOf(constraints.minWidth, widestMenuWidthPx[0].coerceAtMost(constraints.maxWidth))
    val placeable = measurable.measure(constraints.copy(minWidth = expandedMinWidth))
    // Only grows, so the menu never narrows when its content does. The caller holds the array, so
    // the value carries into later measurements.
    widestMenuWidthPx[0] = maxOf(widestMenuWidthPx[0], placeable.width)
    return layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}
