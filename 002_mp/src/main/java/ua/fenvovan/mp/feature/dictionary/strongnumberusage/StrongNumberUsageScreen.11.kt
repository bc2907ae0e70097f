package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.control.ModuleComboRow
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_download_more_description_replacement

// Lists the lexicon history newest first; picking an entry closes the menu and navigates to it.
@Composable
private fun ColumnScope.LexiconHistoryMenuItems(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    historyExpanded: MutableState<Boolean>,
    colors: InterfaceStyleColors,
) {
    // Walks from the last index down, so the newest entry is listed first. Each item keeps its
    // real history index for the selection check and the navigation event. An empty history shows
    // no items.
    for (index in state.lexiconHistory.size - 1 downTo 0) {
        InterfaceComboBoxMenuItem(
            isSelected = index == state.lexiconHistoryIndex,
            onClick = remember(onEvent, index) {
                {
                    historyExpanded.value = false
                    onEvent(StrongNumberUsageUiEvent.NavigateLexiconToHistoryIndex(index))
                }
            },
        ) {
            Text(
                text = state.lexiconHistory[index],
                color = colors.foreground,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// Lists the lexicon modules followed by an entry that opens the module download.
@Composable
private fun ColumnScope.LexiconModuleMenuItems(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    abbreviationColumnWidth: Dp,
    downloadMoreAbbreviation: String,
) {
    state.lexiconModules.forEach { module ->
        InterfaceComboBoxMenuItem(
            isSelected = module.abbreviation.equals(state.lexiconModuleAbbreviation, ignoreCase = true),
            onClick = remember(onEvent, module) {
                { onEvent(StrongNumberUsageUiEvent.LexiconModuleSelected(module.abbreviation)) }
            },
        ) {
            ModuleComboRow(
                moduleAbbreviation = module.abbreviation,
                shortName = module.description,
                abbreviationColumnWidth = abbreviationColumnWidth,
            )
        }
    }
    
    // This download entry always comes after the modules and is never shown as selected.
    InterfaceComboBoxMenuItem(
        isSelected = false,
        onClick = remember(onEvent) {
            {
                // The lexicon menu is closed first, and only then is the download opened.
                onEvent(StrongNumberUsageUiEvent.CloseLexiconModuleMenu)
                onEvent(StrongNumberUsageUiEvent.OpenBibleModuleDownload)
            }
        },
    ) {
        ModuleComboRow(
            moduleAbbreviation = downloadMoreAbbreviation,
            shortName = stringResource(Res.string.item_download_more_description_replacement),
            abbreviationColumnWidth = abbreviationColumnWidth,
        )
    }
}
