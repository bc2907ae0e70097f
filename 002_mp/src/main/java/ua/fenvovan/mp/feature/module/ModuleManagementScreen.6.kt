package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

// Draws one selectable module-management choice: a title and a description
// inside a clickable panel.
@Composable
private fun ModuleManagementChoice(
    title: String,
    description: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // Remembered so the same interaction source, and any press state it holds, survives
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val titleColor = if (enabled) colors.foreground else colors.ancillaryText
    // Disabled dims the description to 60% alpha, so it stays fainter than the disabled title,
    // which switches to the full ancillary color.
    val descriptionColor = colors.ancillaryText.copy(alpha = if (enabled) 1f else 0.6f)
    // Modifier order matters: clip precedes background and clickable so the fill and the press
    // ripple both follow the rounded corners, and padding comes last so the padded area is inside
    // the touch target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(UiDimensions.dialogCornerRadius))
            .background(colors.panelBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(dataTableRowPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = titleColor,
        )
        Text(
            text = description,
            style = MaterialTheme.typography.bodySmall,
            color = descriptionColor,
        )
    }
}
