/*
 * Lays out a stateless form block of two or three outlined text fields. Every value is held by the
 * caller, and each edit goes back through its change callback. One enabled flag turns all the
 * fields on or off together.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

// Abbreviation and description fields, optionally followed by a language field
// with the language's display name next to it.
@Composable
fun AbbreviationDescriptionLanguageFields(
    abbreviation: String,
    onAbbreviationChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
    language: String,
    onLanguageChange: (String) -> Unit,
    abbreviationLabel: @Composable () -> Unit,
    descriptionLabel: @Composable () -> Unit,
    languageLabel: @Composable () -> Unit,
    languageDisplayName: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    abbreviationSupportingText: (@Composable () -> Unit)? = null,
    abbreviationWidthFraction: Float = 0.5f,
    descriptionSingleLine: Boolean = true,
    descriptionMinLines: Int = 1,
    showLanguage: Boolean = true
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        // The width fraction is clamped to 0.1..1, so 0.05 gives a tenth of the width and 1.5
        // gives the full width; this field is always single-line whatever the description settings
        // are.
        InterfaceOutlinedTextField(
            value = abbreviation,
            onValueChange = onAbbreviationChange,
            modifier = Modifier.fillMaxWidth(
                abbreviationWidthFraction.coerceIn(0.1f, 1f)
            ),
            label = abbreviationLabel,
            supportingText = abbreviationSupportingText,
            enabled = enabled,
            singleLine = true
        )
        // With the defaults this field is one line; passing descriptionSingleLine as false with a
        // larger descriptionMinLines lets it start taller and wrap.
        InterfaceOutlinedTextField(
            value = description,
            onValueChange = onDescriptionChange,
            modifier = Modifier.fillMaxWidth(),
            label = descriptionLabel,
            singleLine = descriptionSingleLine,
            minLines = descriptionMinLines,
            enabled = enabled
        )
        // When this is false, the language value, callback, label and display name must still be
        // passed but are never read.
        if (showLanguage) {
            // Both children have weight 1f, so after the spaceXl gap the language field and its
            // display name split the row width evenly.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXl),
                verticalAlignment = Alignment.Top
            ) {
                InterfaceOutlinedTextField(
                    value = language,
                    onValueChange = onLanguageChange,
                    modifier = Modifier.weight(1f),
                    label = languageLabel,
                    enabled = enabled,
                    singleLine = true
                )
                // The top padding equal to the floating-label clearance, the fixed compact field
                // height and the vertical centering together place the name level with the field's
                // input area instead of its label.
                Text(
                    text = languageDisplayName,
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance)
                        .height(UiDimensions.compactTextFieldHeight)
                        .wrapContentHeight(Alignment.CenterVertically),
                    color = interfaceStyleColors().ancillaryText,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
