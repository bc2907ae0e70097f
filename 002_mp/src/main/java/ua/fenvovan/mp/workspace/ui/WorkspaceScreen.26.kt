package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import fenvovan_mp.shared.generated.resources.Res
import fenvovan_mp.shared.generated.resources.cancel_action
import fenvovan_mp.shared.generated.resources.exit_action
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton

private fun tileResizeSeparatorDrag(
    onWindowResized: (String, Offset, IntSize) -> Unit,
    separator: TileSeparator,
    hostSize: IntSize
): (PointerInputChange, Offset) -> Unit =
    { _, dragAmount ->
        // Only the vertical component of the drag is forwarded.
        val windowId = separator.windowId
        onWindowResized(windowId, Offset(0f, dragAmount.y), hostSize)
    }

private fun DrawScope.drawTileSeparatorHighlight(
    thickness: Dp,
    vertical: Boolean,
    color: Color,
    separatorCenterInBoxPx: Float
) {
    val thicknessPx = thickness.toPx()
    // The highlight band is centered on the separator and spans the box's full extent across it.
    if (vertical) {
        drawRect(
            color = color,
            topLeft = Offset(separatorCenterInBoxPx - thicknessPx / 2f, 0f),
            size = Size(thicknessPx, size.height)
        )
    } else {
        drawRect(
            color = color,
            topLeft = Offset(0f, separatorCenterInBoxPx - thicknessPx / 2f),
            size = Size(size.width, thicknessPx)
        )
    }
}

private fun DrawScope.drawTileResizeGripMark(
    markThickness: Dp,
    spacing: Dp,
    markLength: Dp,
    markCount: Int,
    vertical: Boolean,
    separatorCenterInBoxPx: Float,
    gripColor: Color
) {
    val thicknessPx = markThickness.toPx()
    // Step is center-to-center, so the visible gap between mark edges equals spacing.
    val stepPx = thicknessPx + spacing.toPx()
    val markLengthPx = markLength.toPx()
    val middleIndex = (markCount - 1) / 2f
    val along = if (vertical) size.height else size.width
    // Marks are centered along the separator's length; a mark longer than the box gives a negative
    // start.
    val alongStart = (along - markLengthPx) / 2f
    val alongEnd = alongStart + markLengthPx

    // Marks are spread symmetrically around the separator center.
    for (index in 0 until markCount) {
        // Offsets are whole steps from the center: with 3 marks, middleIndex is 1, so the marks
        // sit at -step, 0 and +step. With 2 marks, middleIndex is 0.5, so they sit at ±0.5 step
        // and none lies on the center.
        val centerPx = separatorCenterInBoxPx + (index - middleIndex) * stepPx
        if (vertical) {
            // Butt caps keep the line ends exactly at alongStart and alongEnd, with no
            // half-thickness overhang.
            drawLine(
                color = gripColor,
                start = Offset(centerPx, alongStart),
                end = Offset(centerPx, alongEnd),
                strokeWidth = thicknessPx,
                cap = StrokeCap.Butt
            )
        } else {
            drawLine(
                color = gripColor,
                start = Offset(alongStart, centerPx),
                end = Offset(alongEnd, centerPx),
                strokeWidth = thicknessPx,
                cap = StrokeCap.Butt
            )
        }
    }
}

/**
 * Separators at the same position are ordered by their start fraction.
 */
private val mergedTileSeparatorsOrder =
    compareBy<TileSeparator>({ it.positionFraction }, { it.startFraction })

@Composable
private fun exitConfirmationConfirmButton(onConfirm: () -> Unit): Unit =
    PrimaryActionButton(onConfirm) {
        Text(stringResource(Res.string.exit_action))
    }

@Composable
private fun exitConfirmationDismissButton(onDismiss: () -> Unit): Unit =
    SecondaryActionButton(onDismiss) {
        Text(stringResource(Res.string.cancel_action))
    }
