package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform

private fun DrawScope.drawBalloonBackground(state: BalloonDrawState, drawPointer: Boolean) {
    val placement = state.placement
    val bodyRect = Rect(
        Offset(placement.contentLeftPx, placement.contentTopPx),
        Size(placement.contentWidthPx, placement.contentHeightPx),
    )
    val bodyPath = buildBalloonBodyPath(bodyRect, state.cornerRadiusPx)
    // The buttons area hangs below the body's right edge and is fused into the same shape.
    val buttonsPath = if (placement.buttonsHeightPx > 0f && state.buttonsWidthPx > 0f) {
        val buttonsRect = Rect(
            bodyRect.right - state.buttonsWidthPx,
            bodyRect.bottom,
            bodyRect.right,
            bodyRect.bottom + placement.buttonsHeightPx,
        )
        buildBalloonButtonsBackgroundPath(bodyRect, buttonsRect, state.cornerRadiusPx)
    } else {
        null
    }
    val bodyWithButtons = if (buttonsPath != null) {
        Path.combine(PathOperation.Union, bodyPath, buttonsPath)
    } else {
        bodyPath
    }
    val pointerPath = if (drawPointer) {
        buildBalloonPointerPath(
            bodyRect,
            placement.pointerRootXPx,
            placement.pointerTipViewport,
            state.pointerRootHalfWidthPx,
            state.pointerTipHalfWidthPx,
            placement.pointerFromBottom,
        )
    } else {
        null
    }
    // The pointer joins the shadow and border outline only when its tip lies outside the body.
    val shadowPath = if (
        pointerPath != null &&
        balloonPointerExtendsOutward(bodyRect, placement.pointerTipViewport.y, placement.pointerFromBottom)
    ) {
        Path.combine(PathOperation.Union, bodyWithButtons, pointerPath)
    } else {
        bodyWithButtons
    }
    // The border follows the same outline as the shadow, so it traces the pointer only when the
    // tip lies outside the body.
    val borderPath = shadowPath
    if (state.elevationPx > 0f) {
        // Shadow is shifted down and softened by a few widening strokes.
        withTransform({ translate(0f, state.elevationPx * 0.35f) }) {
            drawPath(shadowPath, BalloonShadowColor)
            // Layers 1 to 3 widen the stroke by 0.4 × elevation each. For example, elevation 10
            // gives a 3.5px shift and strokes 4, 8 and 12px wide.
            for (layer in 1 until 4) {
                drawPath(
                    shadowPath,
                    BalloonShadowSoftEdgeColor,
                    style = Stroke(width = state.elevationPx * 0.4f * layer),
                )
            }
        }
    }
    // The pointer is filled before the body so that the body's fill covers the pointer's base
    // where they overlap.
    if (pointerPath != null) {
        drawPath(pointerPath, state.backgroundColor)
    }
    drawPath(bodyWithButtons, state.backgroundColor)
    drawPath(borderPath, state.borderColor, style = Stroke(width = state.borderWidthPx))
}

/**
 * Returns `true` when the pointer should come from the bottom, `false` when from the top,
 * or `null` when neither tip lies outside the body.
 */
fun balloonPointerSideForTips(
    bodyTopPx: Float,
    bodyBottomPx: Float,
    tipFromBottomY: Float,
    tipFromTopY: Float,
): Boolean? = when {
    // Bottom is checked first, so when both tips lie outside the body, the pointer comes from the
    // bottom.
    tipFromBottomY > bodyBottomPx -> true
    tipFromTopY < bodyTopPx -> false
    else -> null
}

/**
 * The comparison is strict, so a tip lying exactly on the body edge does not count as outward.
 */
fun balloonPointerExtendsOutward(bodyRect: Rect, pointerTipY: Float, pointerFromBottom: Boolean): Boolean =
    if (pointerFromBottom) pointerTipY > bodyRect.bottom else pointerTipY < bodyRect.top

fun buildBalloonBodyPath(bodyRect: Rect, cornerRadiusPx: Float): Path =
    Path().apply {
        addRoundRect(RoundRect(bodyRect, CornerRadius(cornerRadiusPx, cornerRadiusPx)))
    }

fun buildBalloonPointerPath(
    bodyRect: Rect,
    pointerRootX: Float,
    pointerTip: Offset,
    pointerRootHalfWidthPx: Float,
    pointerTipHalfWidthPx: Float,
    pointerFromBottom: Boolean,
): Path {
    val pointerRootY = if (pointerFromBottom) bodyRect.bottom else bodyRect.top
    return Path().apply {
        // This traces a trapezoid from a root of width 2 × rootHalf to a tip of width 2 × tipHalf.
        // A tip half-width of 0 gives a triangle.
        moveTo(pointerRootX - pointerRootHalfWidthPx, pointerRootY)
        lineTo(pointerTip.x - pointerTipHalfWidthPx, pointerTip.y)
        lineTo(pointerTip.x + pointerTipHalfWidthPx, pointerTip.y)
        lineTo(pointerRootX + pointerRootHalfWidthPx, pointerRootY)
        close()
    }
}

/**
 * Unlike the drawn background, this always joins the pointer to the body, whichever side the tip
 * lies on.
 */
fun buildBalloonBackgroundPath(
    bodyRect: Rect,
    cornerRadiusPx: Float,
    pointerRootX: Float,
    pointerTip: Offset,
    pointerRootHalfWidthPx: Float,
    pointerTipHalfWidthPx: Float,
    pointerFromBottom: Boolean,
): Path {
    val bodyPath = buildBalloonBodyPath(bodyRect, cornerRadiusPx)
    val pointerPath = buildBalloonPointerPath(
        bodyRect,
        pointerRootX,
        pointerTip,
        pointerRootHalfWidthPx,
        pointerTipHalfWidthPx,
        pointerFromBottom,
    )
    return Path.combine(PathOperation.Union, bodyPath, pointerPath)
}
