package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.sharing.EnclosingQuotes
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.interface_combo_module_label
import ua.fenvovan.mp.shared.generated.resources.interface_combo_quotes_label
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_enclosing_quotes_label
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_quotes_phrase
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_module_without_abbrev

/**
 * Keeps the quotes dropdown flush with its parent's start edge, unlike the 24 dp indent of the
 * module dropdown.
 */
private val CheckboxLabelTextStartPadding = 0.dp

@Composable
private fun ModuleAbbreviationDropdown(
    options: List<String>,
    selected: String,
    onSelected: (String) -> Unit,
) {
    // With no options nothing is drawn, not even the label, and the fallback below can rely on
    // first() having an element.
    if (options.isEmpty()) return
    // A blank selection falls back to the first available abbreviation.
    val value = if (selected.isBlank()) options.first() else selected
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.verses_sharing_setting_module_without_abbrev),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The fallback is both shown and marked selected, but onSelected is only called when the
        // user picks an entry.
        InterfaceComboBox(
            value = value,
            options = options,
            optionLabel = { it },
            onOptionSelected = onSelected,
            accessibilityLabel = AnnotatedString(stringResource(Res.string.interface_combo_module_label)),
            selectedOption = value,
        )
    }
}

@Composable
private fun EnclosingQuotesDropdown(
    selected: EnclosingQuotes,
    onSelected: (EnclosingQuotes) -> Unit,
) {
    // The same phrase feeds both the current value and every option label, so the displayed value
    // matches its list entry.
    val samplePhrase = stringResource(Res.string.verses_sharing_quotes_phrase)
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = CheckboxLabelTextStartPadding),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.verses_sharing_enclosing_quotes_label),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Options follow EnclosingQuotes declaration order, and each is labelled by its sample
        // rather than its name.
        InterfaceComboBox(
            value = selected.sample(samplePhrase),
            options = EnclosingQuotes.entries.toList(),
            optionLabel = { it.sample(samplePhrase) },
            onOptionSelected = onSelected,
            accessibilityLabel = AnnotatedString(stringResource(Res.string.interface_combo_quotes_label)),
            selectedOption = selected,
        )
    }
}
