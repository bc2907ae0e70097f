package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Content-scale pinch gestures plus a live preview layer that compares the saved
 * percentage with the preview percentage.
 */
@Composable
fun Modifier.studyContentScalePinchLayer(
    enabled: Boolean,
    savedPercentage: Int,
    previewPercentage: Int?,
    onPreviewPercentageChanged: (Int) -> Unit,
    onPercentageCommitted: (Int) -> Unit,
): Modifier =
    contentScalePinchGestures(
        enabled = enabled,
        savedPercentage = savedPercentage,
        previewPercentage = previewPercentage,
        onPreviewPercentageChanged = onPreviewPercentageChanged,
        onPercentageCommitted = onPercentageCommitted,
    ).workspaceContentScalePreviewLayer(
        savedPercentage = savedPercentage,
        previewPercentage = previewPercentage,
    )
