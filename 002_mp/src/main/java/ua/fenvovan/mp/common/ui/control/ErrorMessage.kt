package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * Error message drawn in the destructive-action colours with horizontal padding.
 *
 * [style] defaults to `bodySmall`; callers can pass a different style instead.
 */
@Composable
fun ErrorMessage(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodySmall,
) {
    val colors = interfaceStyleColors()
    // Background comes before padding, so the destructive colour also fills the horizontal
    // padding. The caller's modifier is applied first, so any outer padding it adds stays
    // uncoloured.
    Text(
        text = text,
        modifier = modifier
            .background(colors.destructiveActionBackground)
            .padding(horizontal = UiDimensions.spaceMd),
        color = colors.destructiveActionForeground,
        style = style,
    )
}
