/*
 * Draws one entry of a lazy list of installed modules as a checkable row with extra content
 * beneath it. The class is itself a composable function type over LazyItemScope and an index, so a
 * lazy list can invoke it directly for each position. It looks up the module by index and takes
 * its checked flag from the draft exclusion set in the shared state. Both the row click and the
 * checkbox change send events through the same onEvent callback. Caller-supplied content below the
 * row receives the module and that flag.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.module.InstalledModule

private class ModulesSelectionByLanguageItemContent(
    private val items: List<InstalledModule>,
    private val state: ModulesSelectionByLanguageState,
    private val onEvent: (ModulesSelectionByLanguageEvent) -> Unit,
    private val colors: InterfaceStyleColors,
    private val moduleSupportingContent: @Composable (InstalledModule, Boolean) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws, so the lazy list's item count has
        // to match this list.
        val module = items[index]
        // Checked means not excluded: with an empty draftExcluded every row is checked, and
        // modules sharing an abbreviation share one state.
        val isChecked = !state.draftExcluded.contains(module.abbreviation)
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = UiDimensions.minimumTouchTargetSize)
                    .clickable(
                        onClick = remember(onEvent, module) {
                            // Keyed remember keeps one click handler across recompositions and
                            // builds a new one only when onEvent or the module changes.
                            ModulesSelectionByLanguageClickAction(onEvent, module)
                        }
                    )
                    .padding(
                        start = ModulesByLanguageModuleCheckboxStart,
                        end = UiDimensions.spaceXs
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Ticking the box and tapping anywhere else on the row each report through
                // onEvent, each with its own remembered handler.
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = remember(onEvent, module) {
                        ModulesSelectionByLanguageCheckedChangeAction(onEvent, module)
                    }
                )
                // Weights 0.28 and 0.72 split the width left after the checkbox between
                // abbreviation and description, each cut to one ellipsized line.
                Text(
                    text = module.abbreviation,
                    modifier = Modifier
                        .weight(0.28f)
                        .padding(start = ModulesByLanguageCheckboxSpacing),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    color = colors.foreground,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = module.description,
                    modifier = Modifier
                        .weight(0.72f)
                        .padding(start = ModulesByLanguageCheckboxSpacing),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    color = colors.ancillaryText,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Supporting content starts at the text indent instead of under the checkbox, with the
            // dialog's horizontal padding on the end.
            Box(
                modifier = Modifier.padding(
                    start = ModulesByLanguageModuleTextStart,
                    end = dialogHorizontalPadding()
                )
            ) {
                moduleSupportingContent(module, isChecked)
            }
        }
    }
}
