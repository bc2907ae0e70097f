/*
 * Fixed sizes, spacing, font metrics and one timing for the splash screen; the checklist header
 * animation reads headerMoveDurationMillis as its tween length.
 */
package ua.fenvovan.mp.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AppSplashDimensions {
    val iconSize: Dp = 96.dp
    val itemSpacing: Dp = 4.dp
    val horizontalPadding: Dp = 48.dp
    val infoSectionTopIndent: Dp = 32.dp
    val infoSectionMaxWidth: Dp = 480.dp
    val headerTopPadding: Dp = 32.dp
    val bottomPadding: Dp = 16.dp
    val headerMoveDurationMillis: Int = 400
    val titleFontSize: TextUnit = 58.sp
    /**
     * Squeezes the title horizontally to 82% of its natural width.
     */
    val titleScaleX: Float = 0.82f
}
