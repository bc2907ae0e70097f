/*
 * Shows a picker for the Strong number replacement lexicon, as a row with a "from" caption beside
 * a combo box of lexicons listed by abbreviation. The combo box finds the selected lexicon by
 * abbreviation and gives every option row one shared abbreviation column width. It hands all of
 * this to the shared InterfaceComboBox. A choice goes back to the caller only as an abbreviation
 * string, and the caller must pass the new abbreviation back in to change what is shown.
 */
package ua.fenvovan.mp.feature.bible.strong

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.ModuleComboRow
import ua.fenvovan.mp.common.ui.control.rememberModuleAbbreviationColumnWidth
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexicon
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.strong_number_replacement_lexicon_cd
import ua.fenvovan.mp.shared.generated.resources.strong_number_replacement_lexicon_from

/**
 * Holds no state: the selection lives in the caller, which re-renders with the value reported
 * through onLexiconSelected.
 */
@Composable
fun StrongReplacementLexiconFromRow(
    selectedAbbreviation: String,
    lexicons: List<StrongReplacementLexicon>,
    onLexiconSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The top padding is the outlined field's floating-label clearance, which moves the
        // caption down from the row's vertical center by that amount.
        Text(
            text = stringResource(Res.string.strong_number_replacement_lexicon_from),
            modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The row's modifier goes only to the Row, so the combo box keeps its own default
        // modifier.
        StrongReplacementLexiconComboBox(
            selectedAbbreviation = selectedAbbreviation,
            lexicons = lexicons,
            onLexiconSelected = onLexiconSelected,
        )
    }
}

@Composable
fun StrongReplacementLexiconComboBox(
    selectedAbbreviation: String,
    lexicons: List<StrongReplacementLexicon>,
    onLexiconSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This is null when nothing matches, such as a blank or unknown abbreviation. The shown text
    // still comes from selectedAbbreviation, and a blank value shows a dash.
    val selectedLexicon = lexicons.firstOrNull { lexicon -> lexicon.abbreviation == selectedAbbreviation }
    // The width is measured from every abbreviation, so each option row shares one column width.
    val abbreviationColumnWidth = rememberModuleAbbreviationColumnWidth(lexicons.map { lexicon -> lexicon.abbreviation })
    // An empty list disables the box. The menu is 240 to 360 dp wide, scaled by the interface
    // setting, and search matches both abbreviation and description.
    InterfaceComboBox(
        selectedText = selectedAbbreviation.ifBlank { "\u2014" },
        options = lexicons,
        optionLabel = { lexicon -> lexicon.abbreviation },
        onOptionSelected = { lexicon ->
            if (lexicon.abbreviation != selectedAbbreviation) {
                // Choosing the lexicon that is already selected emits nothing.
                onLexiconSelected(lexicon.abbreviation)
            }
        },
        label = AnnotatedString(""),
        selectedOption = selectedLexicon,
        enabled = lexicons.isNotEmpty(),
        contentDescription = stringResource(Res.string.strong_number_replacement_lexicon_cd),
        modifier = modifier.width(IntrinsicSize.Max),
        optionContent = { lexicon, _ ->
            ModuleComboRow(
                abbreviation = lexicon.abbreviation,
                description = lexicon.description,
                abbreviationColumnWidth = abbreviationColumnWidth,
            )
        },
        menuModifier = Modifier.widthIn(240.dp.scaledByInterface(), 360.dp.scaledByInterface()),
        optionSearchFields = { lexicon -> listOf(lexicon.abbreviation, lexicon.description) },
    )
}
