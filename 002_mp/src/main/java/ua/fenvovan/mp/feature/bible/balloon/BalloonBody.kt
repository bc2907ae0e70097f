/*
 * Draws a balloon container as an elevated, rounded Material3 surface with a border, with its
 * content aligned top-start inside uniform padding. Colors, corner radius and elevation default to
 * the shared interface style, and callers can override each one.
 */
package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfacePopupElevation
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp

@Composable
fun BalloonBody(
    modifier: Modifier = Modifier,
    backgroundColor: Color = interfaceStyleColors().balloonBackground,
    borderColor: Color = interfaceStyleColors().separator,
    cornerRadius: Dp = UiDimensions.dialogCornerRadius,
    elevation: Dp = panelElevationDp(),
    contentPadding: Dp = BalloonContentPadding,
    content: @Composable () -> Unit
) {
    // The caller's modifier comes first in the chain, and the popup elevation is appended after
    // it.
    Surface(
        modifier = modifier.interfacePopupElevation(elevation),
        shape = RoundedCornerShape(cornerRadius),
        color = backgroundColor,
        border = BorderStroke(BalloonBorderWidth, borderColor),
    ) {
        // Padding sits on the inner Box, so the background and border reach the surface edge while
        // the content stays inset.
        Box(
            modifier = Modifier.padding(contentPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
