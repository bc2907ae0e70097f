package ua.fenvovan.mp.feature.module.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.module.InstalledModule

// Callback a component row passes to its module dropdown.
private fun onComponentModuleSelected(
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
    row: CompositeBibleComponentRow,
    abbreviation: String,
) {
    // The row id tells the handler which component row to update.
    onEvent(CompositeBibleModulesUiEvent.ComponentModuleSelected(row.id, abbreviation))
}

@Composable
private fun CompositeBibleModuleDropdown(
    selectedAbbreviation: String,
    selectedDescription: String,
    modules: List<InstalledModule>,
    onModuleSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors: InterfaceStyleColors = LocalInterfaceStyleColors.current
    val moduleAbbreviation: @Composable (InstalledModule) -> String = { it.abbreviation }
    // Picking the module that is already selected emits nothing, so only a real change reaches
    // onModuleSelected and produces a ComponentModuleSelected event.
    val onSelected: (InstalledModule) -> Unit = { module ->
        if (module.abbreviation != selectedAbbreviation) {
            onModuleSelected(module.abbreviation)
        }
    }
    Dropdown(
        items = modules,
        onItemSelected = onSelected,
        label = moduleAbbreviation,
        modifier = modifier,
        selectedContent = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank abbreviation shows a dash, so the selected field never renders as an
                // empty gap. The width stays between 40 and 96 dp, so descriptions line up and
                // long abbreviations are cut with an ellipsis.
                Text(
                    text = selectedAbbreviation.ifBlank { "—" },
                    modifier = Modifier.widthIn(min = 40.dp, max = 96.dp),
                    color = colors.foreground,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelLarge,
                )
                // With softWrap off, the description breaks only at its own newlines, so at most
                // two such lines show.
                Text(
                    text = selectedDescription,
                    color = colors.ancillaryText,
                    softWrap = false,
                    maxLines = 2,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        itemContent = { module, _ ->
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Padding comes before widthIn, so the 40 to 96 dp limit applies to the text
                // itself and the end gap is added outside it.
                Text(
                    text = module.abbreviation,
                    modifier = Modifier.padding(end = UiDimensions.spaceLg).widthIn(min = 40.dp, max = 96.dp),
                    color = colors.foreground,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = module.description,
                    color = colors.ancillaryText,
                    softWrap = false,
                    maxLines = 2,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        searchKeys = { listOf(it.abbreviation, it.description) },
    )
}
