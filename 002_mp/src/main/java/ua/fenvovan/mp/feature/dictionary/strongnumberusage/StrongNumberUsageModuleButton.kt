/*
 * Shows a module picker for Strong-number usage. It lists the given modules by abbreviation with
 * their descriptions, marks the one matching the selected abbreviation, and reports a different
 * choice through onModuleSelected. A fixed footer row, laid out like the module rows, closes the
 * menu and calls onDownloadMore. All rows share one abbreviation column width so the descriptions
 * line up.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.control.ModuleComboRow
import ua.fenvovan.mp.common.ui.control.rememberModuleAbbreviationColumnWidth
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.domain.module.WindowQuickSelectModule
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.interface_combo_module_label
import ua.fenvovan.mp.shared.generated.resources.item_download_more_abbreviation_replacement
import ua.fenvovan.mp.shared.generated.resources.item_download_more_description_replacement

/**
 * Holds no selection state of its own: the caller passes the current abbreviation and must update
 * it from onModuleSelected for the shown choice to change.
 */
@Composable
fun StrongNumberUsageModuleButton(
    selectedAbbreviation: String,
    modules: List<WindowQuickSelectModule>,
    onModuleSelected: (String) -> Unit,
    onDownloadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The footer texts come from string resources rather than from the module list.
    val downloadMoreAbbreviation = stringResource(Res.string.item_download_more_abbreviation_replacement)
    val downloadMoreDescription = stringResource(Res.string.item_download_more_description_replacement)
    // Null when no module matches, for example an empty abbreviation or one missing from the list;
    // then no option is marked, but the button still shows the passed text.
    val selectedModule = modules.firstOrNull { module -> module.abbreviation == selectedAbbreviation }
    // Measured over every module abbreviation plus the footer's, so a longer footer abbreviation
    // widens the column in all rows alike.
    val abbreviationColumnWidth = rememberModuleAbbreviationColumnWidth(
        modules.map { module -> module.abbreviation } + downloadMoreAbbreviation,
    )

    // A blank selection such as "" or "  " shows "—". The button sizes to its content up to the
    // scaled filter-button maximum, and the menu stays between 240 and 360 dp after interface
    // scaling.
    InterfaceComboBox(
        selectedText = selectedAbbreviation.ifBlank { "—" },
        options = modules,
        optionLabel = { module -> module.abbreviation },
        label = AnnotatedString(stringResource(Res.string.interface_combo_module_label)),
        menuModifier = Modifier.widthIn(
            min = scaledByInterface(240.dp),
            max = scaledByInterface(360.dp),
        ),
        modifier = modifier
            .width(IntrinsicSize.Max)
            .widthIn(
                max = scaledByInterface(UiDimensions.filterButtonMaxWidth),
            ),
        onOptionSelected = { module ->
            if (module.abbreviation != selectedAbbreviation) {
                // Picking the already selected module is ignored, so the callback fires only on a
                // real change.
                onModuleSelected(module.abbreviation)
            }
        },
        selectedOption = selectedModule,
        optionContent = { module, _ ->
            ModuleComboRow(
                abbreviation = module.abbreviation,
                description = module.description,
                abbreviationColumnWidth = abbreviationColumnWidth,
            )
        },
        menuFooter = { menuExpanded, dismissMenu ->
            InterfaceComboBoxMenuItem(
                selected = false,
                onClick = {
                    dismissMenu()
                    onDownloadMore()
                },
                menuExpanded = menuExpanded,
            ) {
                // The footer reuses the module row layout and the shared column width, and its
                // click dismisses the menu before calling onDownloadMore.
                ModuleComboRow(
                    abbreviation = downloadMoreAbbreviation,
                    description = downloadMoreDescription,
                    abbreviationColumnWidth = abbreviationColumnWidth,
                )
            }
        },
        // Search matches both the abbreviation and the description.
        optionSearchFields = { module -> listOf(module.abbreviation, module.description) },
    )
}
