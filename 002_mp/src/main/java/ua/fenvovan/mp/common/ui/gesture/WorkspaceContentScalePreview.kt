/*
 * Previews a pending content scale by drawing the element scaled relative to the committed scale,
 * anchored at the top-left corner. The layer is skipped when no preview is pending or both scales
 * match.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale

internal fun Modifier.workspaceContentScalePreviewLayer(
    committedPercentage: Int,
    previewPercentage: Int?,
): Modifier {
    val preview = previewPercentage ?: return this
    val previewMultiplier = WorkspaceContentScale.multiplier(preview)
    // The clamp keeps the divisor positive. A preview multiplier twice the committed one draws the
    // element at 2x.
    val committedMultiplier = WorkspaceContentScale.multiplier(committedPercentage).coerceAtLeast(0.01f)
    val relativeScale = (previewMultiplier / committedMultiplier)
    if (relativeScale == 1f) {
        return this
    }
    return graphicsLayer {
        scaleX = relativeScale
        scaleY = relativeScale
        transformOrigin = TransformOrigin(0f, 0f)
    }
}
