package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

// The ReadingPlansChoice composable, a selectable row that
// shows a title and a description in the interface colours.
@Composable
private fun ReadingPlansChoice(
    title: String,
    description: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // A disabled title takes the ancillary text colour instead of the foreground.
    val color = if (enabled) interfaceStyleColors().foreground else interfaceStyleColors().ancillaryText
    // The description uses ancillaryText in both states, so the 0.6 alpha is the only sign that it
    // is disabled.
    val descriptionColor = interfaceStyleColors().ancillaryText.copy(alpha = if (enabled) 1f else 0.6f)
    // Clip comes before background and clickable so both keep the rounded corners, and padding
    // comes after clickable so the whole row takes taps. A disabled row gets no click handler at
    // all.
    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(UiDimensions.dialogCornerRadius))
            .background(interfaceStyleColors().panelBackground)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(dataTableRowPadding())
    ) {
        Text(title, color = color, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        Text(description, color = descriptionColor, style = MaterialTheme.typography.bodySmall)
    }
}
