package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_abbreviation_column
import ua.fenvovan.mp.shared.generated.resources.module_selection_description_column
import ua.fenvovan.mp.shared.generated.resources.module_selection_language_column

/**
 * Header for the module table. The weights 0.9, 0.8 and 2.2 share the width left after fixed boxes
 * and spacing: of 3.9, abbreviation gets about 23%, language 21% and description 56%. Changing one
 * shifts all three columns.
 */
@Composable
private fun ModuleSelectionHeader(
    showLeadingCheckbox: Boolean,
    showMarkColumn: Boolean = false,
    showActions: Boolean,
    itemCount: Int,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dataTableRowPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.dataTableColumnSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Empty boxes keep the header columns aligned with the row controls.
        if (showLeadingCheckbox) {
            Box(modifier = Modifier.width(UiDimensions.dataTableLeadingControlWidth))
        }
        // Uses the same width as the checkbox slot, so when both flags are set two leading spacers
        // appear, plus one column spacing between them.
        if (showMarkColumn) {
            Box(modifier = Modifier.width(UiDimensions.dataTableLeadingControlWidth))
        }
        ModuleCell(
            stringResource(Res.string.module_selection_abbreviation_column),
            0.9f,
            FontWeight.SemiBold,
            "",
        )
        ModuleCell(
            stringResource(Res.string.module_selection_language_column),
            0.8f,
            FontWeight.SemiBold,
            "",
        )
        Row(
            modifier = Modifier.weight(2.2f),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 inside the nested row gives the title everything except the count's width.
            // Ellipsis then cuts the title, never the count.
            Text(
                text = stringResource(Res.string.module_selection_description_column),
                modifier = Modifier.weight(1f),
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Raw integer with no grouping or localisation; zero shows as "0".
            Text(
                text = itemCount.toString(),
                color = interfaceStyleColors().ancillaryText,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (showActions) {
            // Reserves the actions width at the end so the description column ends where row
            // content does.
            Box(modifier = Modifier.width(UiDimensions.dataTableActionsWidth))
        }
    }
}

@Composable
private fun ModuleSelectionHeaderSeparator() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        color = interfaceStyleColors().separator,
    )
}
