/*
 * Draws a rounded vertical scroll thumb at the right edge of the enclosing Box and turns vertical
 * drags on it into content scroll deltas. The caller supplies precomputed pixel metrics and a
 * scroll-in-progress flag. A local dragging flag, together with that flag, drives a fading alpha.
 * Drag distances are scaled from track space to content space and passed to onDragDeltaPx, and the
 * thumb only moves once the caller applies them and supplies new metrics.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import ua.fenvovan.mp.common.ui.gesture.platformDetectDragGestures
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
fun BoxScope.VerticalScrollBar(
    metrics: VerticalScrollBarMetrics,
    isScrollInProgress: Boolean,
    modifier: Modifier = Modifier,
    onDragDeltaPx: (Float) -> Unit,
) {
    // When the content cannot scroll, neither the thumb nor its drag area is composed.
    if (!metrics.scrollable) {
        return
    }

    val thumbColor = interfaceStyleColors().separator
    // Keeps the bar visible while the user holds the thumb, even if the list does not report
    // scrolling.
    var isDragging by remember { mutableStateOf(false) }
    val alpha = rememberAutoFadeScrollBarAlpha(isDragging || isScrollInProgress)

    Canvas(
        modifier = modifier
            .align(Alignment.CenterEnd)
            .padding(UiDimensions.scrollBarPadding)
            .width(UiDimensions.scrollBarTouchWidth)
            .fillMaxHeight()
            .graphicsLayer {
                this.alpha = alpha
            }
            .platformDetectDragGestures(
                metrics.maxScrollPx,
                metrics.thumbTopPx,
                metrics.thumbHeightPx,
                onDragStart = { isDragging = true },
                onDragCancel = { isDragging = false },
                onDragEnd = { isDragging = false },
                onDrag = { _, dragAmount ->
                    if (metrics.scrollableTrackPx <= 0f) {
                        // A track of zero or less would mean dividing by zero. Otherwise, a 10 px
                        // drag on a 200 px track with 1000 px of maximum scroll gives 50 px.
                        return@platformDetectDragGestures
                    }

                    // Scale the thumb movement along the track to the content scroll range.
                    val deltaPx = dragAmount.y / metrics.scrollableTrackPx * metrics.maxScrollPx
                    onDragDeltaPx(deltaPx)
                },
            ),
    ) {
        // Drawing is skipped once the bar has nearly faded out, but the drag area stays active.
        if (alpha <= 0.01f) {
            return@Canvas
        }

        val thumbWidth = UiDimensions.scrollBarThumbWidth.toPx()
        // The thin thumb sits flush right inside the wider touch strip.
        val thumbLeft = size.width - thumbWidth
        val thumbHeight = metrics.thumbHeightPx.coerceIn(0f, size.height)
        // Clamping keeps the thumb inside the canvas. For example, with a 300 px canvas, a 50 px
        // thumb and a top of 280, the top becomes 250.
        val thumbTop = metrics.thumbTopPx.coerceIn(0f, size.height - thumbHeight)

        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(thumbLeft, thumbTop),
            size = Size(thumbWidth, thumbHeight),
            cornerRadius = CornerRadius(thumbWidth / 2f),
        )
    }
}
