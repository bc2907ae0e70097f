/*
 * Defines the dialog title look: a shared title-to-body spacing, a SemiBold copy of the theme's
 * titleMedium, and a Text that applies both with the interface foreground color.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * Public so other dialog layouts can reuse the same title-to-body gap.
 */
val StandardDialogTitleToBodySpacing = UiDimensions.dialogTitleToBodySpacing

@Composable
fun standardDialogTitleTextStyle(): TextStyle =
    MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)

@Composable
fun StandardDialogTitle(
    text: String,
    modifier: Modifier = Modifier,
    includeBottomSpacing: Boolean = true,
) {
    Text(
        text = text,
        color = interfaceStyleColors().foreground,
        modifier = if (includeBottomSpacing) {
            modifier.padding(bottom = StandardDialogTitleToBodySpacing)
        } else {
            modifier
        },
        style = standardDialogTitleTextStyle(),
    )
}
