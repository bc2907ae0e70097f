package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors

// Contents of the position selection row's text buttons: the from and to position labels,
// shown as an ellipsis while blank.

@Composable
private fun RowScope.FromLabelContent(
    label: String,
    colors: InterfaceStyleColors
) {
    // A whitespace-only label also counts as blank, so it shows the ellipsis too.
    Text(
        text = label.ifBlank { "…" },
        color = colors.foreground
    )
}

/**
 * Mirrors FromLabelContent so both buttons show blank labels the same way.
 */
@Composable
private fun RowScope.ToLabelContent(
    label: String,
    colors: InterfaceStyleColors
) {
    Text(
        text = label.ifBlank { "…" },
        color = colors.foreground
    )
}
