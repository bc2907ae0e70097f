package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * Wraps SquareIconButton for this screen. A null tint falls back to the current interface style
 * foreground, read during composition, so callers can pass null to get the default colour.
 */
@Composable
private fun ModuleManagementIconButton(
    imageVector: ImageVector,
    contentDescription: String,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    iconSize: Dp = UiDimensions.smallIconSize,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    SquareIconButton(
        onClick = onClick,
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        enabled = enabled,
        tint = tint ?: interfaceStyleColors().foreground,
        iconSize = iconSize,
    )
}

/**
 * Full-width, centred text padded by space2xl, with the same layout as
 * ModuleManagementErrorMessage so plain and error messages line up.
 */
@Composable
private fun ModuleManagementMessage(message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(UiDimensions.space2xl),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = interfaceStyleColors().ancillaryText,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ModuleManagementErrorMessage(message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(UiDimensions.space2xl),
        contentAlignment = Alignment.Center,
    ) {
        // Only the typography is set here, matching ModuleManagementMessage.
        ErrorMessage(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
