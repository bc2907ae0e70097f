package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText

// Lays out one row of the module selection table, with its optional leading checkbox, mark column,
// text cells and actions.
@Composable
fun ModuleSelectionRow(
    moduleText: ModuleSelectionText,
    query: String,
    selected: Boolean,
    enabled: Boolean,
    showLeadingCheckbox: Boolean = false,
    leadingChecked: Boolean = false,
    onLeadingCheckedChanged: (Boolean) -> Unit = {},
    showMarkColumn: Boolean = false,
    marked: Boolean = false,
    showActions: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
    onClick: () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // The clip comes before the background, so the selection colour follows the rounded corners.
    val newModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
    val newModifier1 = if (selected) {
        Modifier.background(interfaceStyleColors().selectionBackground)
    } else {
        Modifier
    }
    // The row stays clickable in checkbox mode even when `enabled` is false. There is no ripple,
    // because selection is shown by the background instead.
    val newModifier2 = Modifier
        .then(newModifier.then(newModifier1))
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled || showLeadingCheckbox,
            onClick = onClick,
        )

    // The minimum height is set before the padding, so it counts the padding too.
    Row(
        modifier = newModifier2
            .defaultMinSize(minHeight = UiDimensions.dataTableRowMinHeight)
            .padding(dataTableRowPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.dataTableColumnSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showLeadingCheckbox) {
            // The checkbox is given the same width as the mark column, so the leading slots line
            // up.
            Checkbox(
                checked = leadingChecked,
                onCheckedChange = onLeadingCheckedChanged,
                modifier = Modifier.width(UiDimensions.dataTableLeadingControlWidth),
            )
        }
        if (showMarkColumn) {
            // The box keeps its width when the row is unmarked, so the columns stay aligned across
            // rows.
            Box(
                modifier = Modifier.width(UiDimensions.dataTableLeadingControlWidth),
                contentAlignment = Alignment.Center,
            ) {
                if (marked) {
                    Text(
                        text = "#",
                        color = interfaceStyleColors().ancillaryText,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        ModuleCell(moduleText.abbreviation, 0.9f, FontWeight.SemiBold, query)
        ModuleCell(moduleText.language, 0.8f, FontWeight.Normal, query)
        ModuleCell(moduleText.description, 2.2f, FontWeight.Normal, query)
        if (showActions) {
            // A fixed width keeps the text cells aligned whatever the actions contain.
            Row(
                modifier = Modifier.width(UiDimensions.dataTableActionsWidth),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
                content = actions,
            )
        }
    }
}
