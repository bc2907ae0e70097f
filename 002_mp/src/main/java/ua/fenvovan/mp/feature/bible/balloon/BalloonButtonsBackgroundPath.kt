package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

/**
 * Builds the background path of the balloon's button strip: rounded bottom corners and a concave
 * fillet at the strip's top-left corner. Returns an empty path when the strip has no area.
 */
fun buildBalloonButtonsBackgroundPath(
    bodyRect: Rect,
    buttonsRect: Rect,
    cornerRadiusPx: Float
): Path {
    // A negative radius is treated as 0, which gives square corners.
    val radius = cornerRadiusPx.coerceAtLeast(0f)
    if (buttonsRect.width <= 0f || buttonsRect.height <= 0f) {
        return Path()
    }
    return Path().apply {
        moveTo(bodyRect.right, bodyRect.bottom - radius)
        lineTo(bodyRect.right, buttonsRect.bottom - radius)
        arcTo(
            rect = Rect(
                left = buttonsRect.right - 2f * radius,
                top = buttonsRect.bottom - 2f * radius,
                right = buttonsRect.right,
                bottom = buttonsRect.bottom
            ),
            startAngleDegrees = 0f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )
        lineTo(buttonsRect.left + radius, buttonsRect.bottom)
        arcTo(
            rect = Rect(
                left = buttonsRect.left,
                top = buttonsRect.bottom - 2f * radius,
                right = buttonsRect.left + 2f * radius,
                bottom = buttonsRect.bottom
            ),
            startAngleDegrees = 90f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )
        // Stops 2r below the top because the fillet below has radius 2r.
        lineTo(buttonsRect.left, buttonsRect.top + 2f * radius)
        // Concave fillet curving from the strip's left edge out to the left along its top edge.
        arcTo(
            rect = Rect(
                left = buttonsRect.left - 4f * radius,
                top = buttonsRect.top,
                right = buttonsRect.left,
                bottom = buttonsRect.top + 4f * radius
            ),
            startAngleDegrees = 0f,
            sweepAngleDegrees = -90f,
            forceMoveTo = false
        )
        // Joins the fillet's end back to the start point on the body's right edge with a straight
        // line.
        close()
    }
}
