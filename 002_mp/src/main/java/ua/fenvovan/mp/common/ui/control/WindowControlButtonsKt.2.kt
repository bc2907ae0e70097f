package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Soft gradient shadow on the free edges of a docked overflow panel: the edge facing away from the
 * attached strip and both sides. The panel content is drawn over the shadow.
 */
fun Modifier.dockedOverflowFreeEdgeShadow(
    elevation: Dp,
    attachedEdge: WindowControlStripAttachedEdge,
): Modifier =
    drawWithContent {
        // Clamped so a zero or negative elevation still gives a 1px band instead of a gradient
        // whose start and end coincide. At 8.dp and density 2 the band is 16px deep and each side
        // band is 16 × 0.65 = 10.4px wide.
        val elevPx = elevation.toPx().coerceAtLeast(1f)
        val maxAlpha = 0.28f
        val c = Color.Black
        when (attachedEdge) {
            WindowControlStripAttachedEdge.Top -> {
                // Attached at the top, the band hangs below the panel's bottom edge and is darkest
                // where it touches the panel.
                drawRect(
                    brush =
                        Brush.verticalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = maxAlpha),
                                    c.copy(alpha = 0f),
                                ),
                            startY = size.height,
                            endY = size.height + elevPx,
                        ),
                    topLeft = Offset(0f, size.height),
                    size = Size(size.width, elevPx),
                )
                // Side bands are narrower and lighter, with alpha 0.28 × 0.55 ≈ 0.15, fading
                // outward from the left edge.
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = maxAlpha * 0.55f),
                                    c.copy(alpha = 0f),
                                ),
                            startX = -elevPx * 0.65f,
                            endX = 0f,
                        ),
                    topLeft = Offset(-elevPx * 0.65f, 0f),
                    size = Size(elevPx * 0.65f, size.height),
                )
                // Mirror of the left band, darkest at x = size.width.
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = 0f),
                                    c.copy(alpha = maxAlpha * 0.55f),
                                ),
                            startX = size.width,
                            endX = size.width + elevPx * 0.65f,
                        ),
                    topLeft = Offset(size.width, 0f),
                    size = Size(elevPx * 0.65f, size.height),
                )
            }
            WindowControlStripAttachedEdge.Bottom -> {
                // Attached at the bottom, the free edge is the top, so the band sits above y = 0
                // and darkens toward the panel.
                drawRect(
                    brush =
                        Brush.verticalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = 0f),
                                    c.copy(alpha = maxAlpha),
                                ),
                            startY = -elevPx,
                            endY = 0f,
                        ),
                    topLeft = Offset(0f, -elevPx),
                    size = Size(size.width, elevPx),
                )
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = maxAlpha * 0.55f),
                                    c.copy(alpha = 0f),
                                ),
                            startX = -elevPx * 0.65f,
                            endX = 0f,
                        ),
                    topLeft = Offset(-elevPx * 0.65f, 0f),
                    size = Size(elevPx * 0.65f, size.height),
                )
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = 0f),
                                    c.copy(alpha = maxAlpha * 0.55f),
                                ),
                            startX = size.width,
                            endX = size.width + elevPx * 0.65f,
                        ),
                    topLeft = Offset(size.width, 0f),
                    size = Size(elevPx * 0.65f, size.height),
                )
            }
        }
        // Content is drawn last so it sits over the shadow. Every shadow rect lies outside the
        // panel bounds, at negative offsets or past width and height.
        drawContent()
    }
