package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.importpath.ImportCandidate

@Composable
private fun ImportConfirmItemRow(
    candidate: ImportCandidate,
    checked: Boolean,
    onToggle: () -> Unit,
    nested: Boolean = false,
) {
    val colors = interfaceStyleColors()
    // Unsupported candidates get no checkbox and no click handler, so tapping them never calls
    // onToggle.
    val selectable = candidate.isSupported
    // Nested rows are indented twice as far, at two spaceXl steps instead of one.
    val nestStart = if (nested) UiDimensions.spaceXl * 2 else UiDimensions.spaceXl
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.dropdownMenuItemCompactMinHeight)
            .then(if (selectable) Modifier.clickable(onClick = onToggle) else Modifier)
            .padding(dialogListItemPadding())
            .padding(start = nestStart),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.checkboxLabelSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selectable) {
            // Dropping the minimum interactive size keeps the checkbox from padding itself to
            // touch-target size, so the row can stay at its compact minimum height.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                // Toggling is handled by the row's click modifier.
                Checkbox(checked = checked, onCheckedChange = null)
            }
        }
        // Weight lets the path take all remaining width beside the checkbox.
        Text(
            candidate.displayRelativePath,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.foreground,
        )
    }
}
