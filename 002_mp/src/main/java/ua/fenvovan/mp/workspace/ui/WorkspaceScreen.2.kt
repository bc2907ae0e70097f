package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.workspace.model.WorkspaceWindow

@Composable
private fun TileSeparatorHighlight(
    vertical: Boolean,
    separatorCenterInBoxPx: Float
) {
    val color = interfaceStyleColors().primaryActionBackground.copy(alpha = 0.7f)
    val thickness = WorkspaceDimensions.tileSeparatorHighlightThickness

    Canvas(modifier = Modifier.fillMaxSize()) {
        val thicknessPx = thickness.toPx()
        if (vertical) {
            // The band spans the full box height and is centred on the separator, half its
            // thickness on each side.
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
}

@Composable
private fun TileResizeGripMark(
    vertical: Boolean,
    separatorCenterInBoxPx: Float
) {
    val gripColor = interfaceStyleColors().ancillaryText.copy(alpha = 0.55f)
    val markLength = WorkspaceDimensions.tileResizeGripMarkLength
    val markThickness = WorkspaceDimensions.tileResizeGripMarkThickness
    val spacing = WorkspaceDimensions.tileResizeGripMarkSpacing
    val markCount = 3

    Canvas(modifier = Modifier.fillMaxSize()) {
        val markLengthPx = markLength.toPx()
        val markThicknessPx = markThickness.toPx()
        val spacingPx = spacing.toPx()
        if (vertical) {
            val centerY = size.height / 2f
            // This centres the row of marks on the box. With three marks and 6 px spacing, they
            // sit at the centre −6, +0 and +6 px.
            val startY = centerY - ((markCount - 1) * spacingPx) / 2f
            repeat(markCount) { index ->
                val y = startY + index * spacingPx
                // Each mark lies across the vertical separator, and its length is centred on
                // `separatorCenterInBoxPx`.
                drawRoundRect(
                    color = gripColor,
                    topLeft = Offset(
                        x = separatorCenterInBoxPx - markLengthPx / 2f,
                        y = y - markThicknessPx / 2f
                    ),
                    size = Size(markLengthPx, markThicknessPx),
                    cornerRadius = CornerRadius(markThicknessPx / 2f, markThicknessPx / 2f)
                )
            }
        } else {
            val centerX = size.width / 2f
            val startX = centerX - ((markCount - 1) * spacingPx) / 2f
            repeat(markCount) { index ->
                val x = startX + index * spacingPx
                drawRoundRect(
                    color = gripColor,
                    topLeft = Offset(
                        x = x - markThicknessPx / 2f,
                        y = separatorCenterInBoxPx - markLengthPx / 2f
                    ),
                    size = Size(markThicknessPx, markLengthPx),
                    cornerRadius = CornerRadius(markThicknessPx / 2f, markThicknessPx / 2f)
                )
            }
        }
    }
}

/**
 * Finds one separator for each pair of windows where `right` starts just after `left` ends and
 * their vertical spans overlap. Every ordered pair is checked, so the cost is quadratic in the
 * window count.
 */
private fun verticalTileSeparators(
    windows: List<WorkspaceWindow>,
    hostSize: IntSize
): List<TileSeparator> {
    val boundaryTolerance = 0.04f
    return mergedTileSeparators(
        windows.flatMap { left ->
            val rightEdge = left.bounds.xFraction + left.bounds.widthFraction
            // A pair counts only when the gap is wider than 0.001 and at most 0.04. Windows that
            // touch or overlap get no separator here.
            windows.mapNotNull { right ->
                if (
                    right.bounds.xFraction > rightEdge + 0.001f &&
                    right.bounds.xFraction - rightEdge <= boundaryTolerance &&
                    right.bounds.yFraction < left.bounds.yFraction + left.bounds.heightFraction &&
                    left.bounds.yFraction < right.bounds.yFraction + right.bounds.heightFraction
                ) {
                    val leftPixels = workspaceWindowPixelRect(left.bounds, hostSize)
                    val rightPixels = workspaceWindowPixelRect(right.bounds, hostSize)
                    // The separator belongs to the left window. It sits in the middle of the gap
                    // and spans the union of both windows' vertical ranges. For example, a left
                    // window ending at 0.48 and a right one starting at 0.52 give a separator at
                    // 0.5.
                    TileSeparator(
                        windowId = left.id,
                        positionFraction = (rightEdge + right.bounds.xFraction) / 2f,
                        positionPx = (
                            leftPixels.x + leftPixels.width +
                                rightPixels.x
                        ) / 2f,
                        startFraction = minOf(left.bounds.yFraction, right.bounds.yFraction),
                        endFraction = maxOf(
                            left.bounds.yFraction + left.bounds.heightFraction,
                            right.bounds.yFraction + right.bounds.heightFraction
                        )
                    )
                } else {
                    null
                }
            }
        }
    )
}

/**
 * This mirrors `verticalTileSeparators`, with `top` above `bottom` and the separator spanning the
 * horizontal overlap union.
 */
private fun horizontalTileSeparators(
    windows: List<WorkspaceWindow>,
    hostSize: IntSize
): List<TileSeparator> {
    val boundaryTolerance = 0.04f
    return mergedTileSeparators(
        windows.flatMap { top ->
            val bottomEdge = top.bounds.yFraction + top.bounds.heightFraction
            windows.mapNotNull { bottom ->
                if (
                    bottom.bounds.yFraction > bottomEdge + 0.001f &&
                    bottom.bounds.yFraction - bottomEdge <= boundaryTolerance &&
                    bottom.bounds.xFraction < top.bounds.xFraction + top.bounds.widthFraction &&
                    top.bounds.xFraction < bottom.bounds.xFraction + bottom.bounds.widthFraction
                ) {
                    val topPixels = workspaceWindowPixelRect(top.bounds, hostSize)
                    val bottomPixels = workspaceWindowPixelRect(bottom.bounds, hostSize)
                    TileSeparator(
                        windowId = top.id,
                        positionFraction = (bottomEdge + bottom.bounds.yFraction) / 2f,
                        positionPx = (
                            topPixels.y + topPixels.height +
                                bottomPixels.y
                        ) / 2f,
                        startFraction = minOf(top.bounds.xFraction, bottom.bounds.xFraction),
                        endFraction = maxOf(
                            top.bounds.xFraction + top.bounds.widthFraction,
                            bottom.bounds.xFraction + bottom.bounds.widthFraction
                        )
                    )
                } else {
                    null
                }
            }
        }
    )
}

/**
 * Joins collinear segments that come from different window pairs into one longer separator.
 */
private fun mergedTileSeparators(segments: List<TileSeparator>): List<TileSeparator> {
    val tolerance = 0.04f
    val merged = mutableListOf<TileSeparator>()
    // Sorting by position, then start, keeps segments on the same line adjacent. That is why only
    // the last merged entry needs checking.
    segments
        .sortedWith(
            compareBy({ it.positionFraction }, { it.startFraction })
        )
        .forEach { segment ->
            val last = merged.lastOrNull()
            // Positions within 0.001 count as the same line. Spans separated by a gap of up to
            // 0.04 still join. For example, 0.0–0.48 and 0.52–1.0 at position 0.5 become 0.0–1.0.
            if (
                last != null &&
                abs(last.positionFraction - segment.positionFraction) <= 0.001f &&
                segment.startFraction <= last.endFraction + tolerance
            ) {
                // The merged segment keeps the windowId and positionPx of the first segment on
                // that line. Only its end is extended.
                merged[merged.lastIndex] = last.copy(
                    endFraction = maxOf(last.endFraction, segment.endFraction)
                )
            } else {
                merged += segment
            }
        }
    return merged
}

@Composable
private fun ExitConfirmationDialog(
    clearCache: Boolean,
    onClearCacheChange: (Boolean) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    TrackUiOverlay()
    // The back gesture does the same as Cancel and does not exit.
    OverlayBackHandler(onBack = onDismiss)
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Exit")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        text = {
            Row {
                Checkbox(checked = clearCache, onCheckedChange = onClearCacheChange)
                Text("Clear cache")
            }
        }
    )
}

@Composable
private fun ActiveProfileCloudUpdateDialog(
    onApply: () -> Unit,
    onDiscard: () -> Unit
) {
    TrackUiOverlay()
    // Back and outside dismissal both discard the cloud update rather than apply it.
    OverlayBackHandler(onBack = onDiscard)
    AppAlertDialog(
        onDismissRequest = onDiscard,
        confirmButton = {
            TextButton(onClick = onApply) {
                Text("Apply")
            }
        },
        dismissButton = {
            TextButton(onClick = onDiscard) {
                Text("Discard")
            }
        },
        text = { Text("The active profile has been updated in the cloud.") }
    )
}
