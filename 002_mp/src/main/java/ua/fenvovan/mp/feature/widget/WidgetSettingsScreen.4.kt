package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.InstalledModule

/**
 * The selected row and every suggestion row get the same abbreviationColumnWidth, so their columns
 * match.
 */
@Composable
private fun BibleModuleComboBox(
    label: String,
    modules: List<InstalledModule>,
    selectedModule: InstalledModule?,
    selectedAbbreviation: String,
    abbreviationColumnWidth: Dp,
    onModuleSelected: (InstalledModule) -> Unit,
) {
    val interfaceStyleColors = interfaceStyleColors()
    // The box is disabled when there are no modules. With no selected module, the shown row has an
    // empty description, so only selectedAbbreviation appears.
    InterfaceComboBox(
        value = selectedAbbreviation,
        options = modules,
        optionText = { it.abbreviation },
        onOptionSelected = onModuleSelected,
        label = AnnotatedString(label),
        modifier = Modifier.fillMaxWidth(),
        selectedOption = selectedModule,
        enabled = modules.isNotEmpty(),
        selectedContent = {
            ModuleAbbreviationDescriptionRow(
                abbreviation = selectedAbbreviation,
                description = selectedModule?.description.orEmpty(),
                abbreviationColumnWidth = abbreviationColumnWidth,
                abbreviationWeight = FontWeight.Bold,
                abbreviationColor = interfaceStyleColors.inputText,
                descriptionColor = interfaceStyleColors.inputText,
            )
        },
        suggestionContent = { module, isSelected ->
            ModuleAbbreviationDescriptionRow(
                abbreviation = module.abbreviation,
                description = module.description,
                abbreviationColumnWidth = abbreviationColumnWidth,
                abbreviationWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                abbreviationColor = interfaceStyleColors.inputBackground,
                descriptionColor = interfaceStyleColors.inputText,
            )
        },
        // Texts of a module that the combo box matches typed input against
        physicalOptions = remember { { listOf(it.abbreviation, it.description) } },
    )
}

@Composable
private fun ModuleAbbreviationDescriptionRow(
    abbreviation: String,
    description: String,
    abbreviationColumnWidth: Dp,
    abbreviationWeight: FontWeight,
    abbreviationColor: Color,
    descriptionColor: Color,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The padding comes before requiredWidth, so the gap is added outside the fixed column.
        // Each row takes the gap plus abbreviationColumnWidth, and the descriptions line up.
        // requiredWidth keeps that width even if the parent offers less.
        Text(
            text = abbreviation,
            color = abbreviationColor,
            fontWeight = abbreviationWeight,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier
                .padding(end = ModuleAbbreviationGap)
                .requiredWidth(abbreviationColumnWidth),
        )
        // With a blank description only the abbreviation is drawn, and it still keeps its fixed
        // column width.
        if (description.isNotBlank()) {
            // weight(1f) gives the description the width left after the abbreviation column.
            // Longer text is cut off after two lines.
            Text(
                text = description,
                color = descriptionColor,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
