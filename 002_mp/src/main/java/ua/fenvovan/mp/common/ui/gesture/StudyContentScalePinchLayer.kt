package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Content-scale pinch gestures plus a live preview layer that compares the saved
 * percentage with the preview percentage.
 */
@Composable
fun Modifier.studyContentScalePinchLayer(
    pinchChangesContentScale: Boolean,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    onContentScalePreviewChanged: (Int?) -> Unit,
    onContentScaleCommitted: (Int) -> Unit,
): Modifier =
    contentScalePinchGestures(
        enabled = pinchChangesContentScale,
        savedPercentage = contentScalePercentage,
        previewPercentage = contentScalePreviewPercentage,
        onPreviewPercentageChanged = onContentScalePreviewChanged,
        onPercentageCommitted = onContentScaleCommitted,
    ).workspaceContentScalePreviewLayer(
        committedPercentage = contentScalePercentage,
        previewPercentage = contentScalePreviewPercentage,
    )
