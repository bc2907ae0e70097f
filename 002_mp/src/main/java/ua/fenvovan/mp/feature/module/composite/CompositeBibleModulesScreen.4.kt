package ua.fenvovan.mp.feature.module.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_delete_cd
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_drag_cd

/**
 * The dropdown of installed modules reports the selection by abbreviation, not by module object.
 */
private fun CompositeBibleModuleDropdown(
    selectedAbbreviation: String,
    selectedDescription: String,
    modules: List<InstalledModule>,
    onModuleSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Blank parts are dropped so no dangling " - " appears. For example, ("KJV", "") gives "KJV",
    // and two blanks give an empty label.
    val selectedLabel = listOf(selectedAbbreviation, selectedDescription)
        .filter(String::isNotBlank)
        .joinToString(" - ")
    // Options are keyed by abbreviation. When a description exists, it becomes the label and the
    // abbreviation moves to the detail, so the abbreviation is never shown twice. Search matches
    // either field, ignoring case.
    DropdownField(
        selectedLabel = selectedLabel,
        options = modules,
        modifier = modifier,
        optionKey = InstalledModule::abbreviation,
        optionLabel = { module -> module.description.ifBlank { module.abbreviation } },
        optionDetail = { module -> if (module.description.isNotBlank()) module.abbreviation else "" },
        optionMatches = { module, query ->
            module.abbreviation.contains(query, ignoreCase = true) ||
                module.description.contains(query, ignoreCase = true)
        },
        onOptionSelected = { module -> onModuleSelected(module.abbreviation) },
    )
}

// A single composite Bible component row: drag handle, module dropdown, delete button
// and book set selection chip.
@Composable
private fun CompositeBibleComponentListItem(
    row: CompositeBibleComponentRow,
    modules: List<InstalledModule>,
    profilePrefs: ProfilePrefs,
    books: List<BookSetBookInfo>,
    modifier: Modifier = Modifier,
    dragHandleModifier: Modifier = Modifier,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // This is null when the row's abbreviation matches no installed module. The label then shows
    // the abbreviation alone.
    val selectedModule = modules.firstOrNull { it.abbreviation == row.component.moduleAbbreviation }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DragHandle(
                contentDescription = stringResource(Res.string.composite_bible_modules_drag_cd),
                modifier = dragHandleModifier,
            )
            CompositeBibleModuleDropdown(
                selectedAbbreviation = row.component.moduleAbbreviation,
                selectedDescription = selectedModule?.description.orEmpty(),
                modules = modules,
                onModuleSelected = remember(onEvent, row) {
                    { abbreviation -> onEvent(CompositeBibleModulesUiEvent.ModuleSelected(row.id, abbreviation)) }
                },
                modifier = Modifier.weight(1f),
            )
            SquareIconButton(
                icon = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.composite_bible_modules_delete_cd),
                tint = colors.ancillaryText,
                boxSize = UiDimensions.fieldClearIconSize,
                onClick = remember(onEvent, row) {
                    { onEvent(CompositeBibleModulesUiEvent.DeleteComponent(row.id)) }
                },
            )
        }
        // Both callbacks open the book set flow for this row and differ only in the start point,
        // SELECTOR or INDIVIDUAL.
        BookSetSelectionChip(
            bookSet = row.component.bookSet,
            customBookSets = profilePrefs.bookSets.customBookSets,
            modulePrefs = null,
            books = books,
            onSelectorClick = remember(onEvent, row) {
                { onEvent(CompositeBibleModulesUiEvent.OpenBookSetFlow(row.id, BookSetSelectionFlowStart.SELECTOR)) }
            },
            onIndividualClick = remember(onEvent, row) {
                { onEvent(CompositeBibleModulesUiEvent.OpenBookSetFlow(row.id, BookSetSelectionFlowStart.INDIVIDUAL)) }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
