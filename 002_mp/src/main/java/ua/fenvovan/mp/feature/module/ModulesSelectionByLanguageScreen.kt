/*
 * Shows a dialog for choosing modules grouped by language, turning ModulesSelectionByLanguageState
 * into groups and checkbox states and sending every user action to onEvent as a
 * ModulesSelectionByLanguageUiEvent instead of changing state itself. Selection is stored as the
 * draftExcluded set of abbreviations, so the "All", language and module checkboxes are all worked
 * out from that one set. Groups are sorted by resolved language name, and modules inside a group
 * by abbreviation. Which groups are open comes from expandedLanguages, and while loading only the
 * list header and a spinner are shown.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Checkbox
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.CollapsibleGroupHeaderRow
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.modules_selection_all
import ua.fenvovan.mp.shared.generated.resources.modules_selection_unspecified_language

/**
 * Gap between a checkbox and its neighbours; also used as the group header's horizontal padding
 * and the text's start padding.
 */
internal val ModulesByLanguageCheckboxSpacing = UiDimensions.spaceSm
/**
 * Half the usual touch target; provided below as the minimum interactive size so checkboxes take
 * less room, and added into the start offsets.
 */
private val ModulesByLanguageCheckboxMinSize = UiDimensions.minimumTouchTargetSize / 2f

// Start offsets of a module row's checkbox and text, placed past the language header's icon and checkbox.
internal val ModulesByLanguageModuleCheckboxStart =
    UiDimensions.smallIconSize + ModulesByLanguageCheckboxSpacing + ModulesByLanguageCheckboxMinSize + ModulesByLanguageCheckboxSpacing
/**
 * Adds one checkbox width and one gap to the checkbox start, so supporting content lines up with
 * the abbreviation text rather than with the checkbox.
 */
internal val ModulesByLanguageModuleTextStart =
    ModulesByLanguageModuleCheckboxStart + ModulesByLanguageCheckboxMinSize + ModulesByLanguageCheckboxSpacing

/**
 * Full-screen dialog for selecting modules grouped by language.
 */
@Composable
internal fun ModulesSelectionByLanguageScreen(
    hostSize: IntSize,
    state: ModulesSelectionByLanguageState,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    headerActions: @Composable () -> Unit = {},
    listHeaderContent: @Composable () -> Unit = {},
    moduleSupportingContent: @Composable (InstalledModule, Boolean) -> Unit = { _, _ -> },
    onEvent: (ModulesSelectionByLanguageUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // Resolved here because stringResource is composable and cannot be called inside the remember
    // blocks that use it.
    val unspecifiedLanguageLabel = stringResource(Res.string.modules_selection_unspecified_language)
    // The mapper lambda is rebuilt only when one of its three inputs changes, and the groups below
    // are keyed on the same inputs, so they are re-sorted whenever the name resolution changes.
    val languageName = remember(displayLanguageCode, languageDisplayNameProvider, unspecifiedLanguageLabel) {
        { code: String -> languageCodeDisplayName(code, displayLanguageCode, languageDisplayNameProvider, unspecifiedLanguageLabel) }
    }
    val modules = state.modules
    val groups = remember(modules, displayLanguageCode, languageDisplayNameProvider, unspecifiedLanguageLabel) {
        // ifBlank folds whitespace-only codes into the empty code, so modules with language "" and
        // "  " end up in one group while "en" gets its own.
        state.modules
            .groupBy { it.language.ifBlank { "" } }
            .entries
            .sortedBy { languageName(it.key) }
            .map { (code, languageModules) ->
                ModulesSelectionLanguageGroup(
                    languageCode = code,
                    languageName = languageName(code),
                    modules = languageModules.sortedBy { it.abbreviation },
                )
            }
    }
    // The "All" checkbox is Off for an empty list or when nothing is included,
    // On when every module is included, and Indeterminate otherwise.
    val allAbbreviations = remember(modules) { modules.map { it.abbreviation }.toSet() }
    // Counted over distinct abbreviations, so two modules sharing an abbreviation count once; with
    // 3 distinct modules and 1 excluded, includedCount is 2 and the state below is Indeterminate.
    val includedCount = allAbbreviations.count { it !in state.draftExcluded }
    val allToggleState = when {
        state.modules.isEmpty() || includedCount == 0 -> ToggleableState.Off
        includedCount == allAbbreviations.size -> ToggleableState.On
        else -> ToggleableState.Indeterminate
    }

    // Checkboxes on this screen use a reduced minimum interactive size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides ModulesByLanguageCheckboxMinSize) {
    // Confirm is reported as an event, while cancel calls onDismiss directly and sends no event.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        header = {
            TaskDialogConfirmCancelHeader(
                title = state.title,
                onConfirm = remember(onEvent) { { onEvent(ModulesSelectionByLanguageUiEvent.Confirm) } },
                onCancel = onDismiss,
                actions = { headerActions() },
            )
        },
    ) {
        // The list header and the "All" row stay above the scrolling list.
        Column(modifier = Modifier.fillMaxWidth()) {
            listHeaderContent()
            // The "All" row is hidden while loading or when there are no modules, but
            // listHeaderContent is always shown.
            if (!state.loading && state.modules.isNotEmpty()) {
                // Tapping anywhere on the row does the same as tapping its checkbox.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = UiDimensions.minimumTouchTargetSize)
                        .clickable(onClick = remember(onEvent, allToggleState) {
                            { onEvent(ModulesSelectionByLanguageUiEvent.SetAllSelected(allToggleState != ToggleableState.On)) }
                        })
                        .padding(
                            start = dialogHorizontalPadding(),
                            end = dialogHorizontalPadding() + UiDimensions.spaceXs,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(ModulesByLanguageCheckboxSpacing),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Sends SetAllSelected(true) unless every module is already included, so an
                    // Indeterminate tap selects all and only an On tap clears all.
                    TriStateCheckbox(
                        state = allToggleState,
                        onClick = remember(onEvent, allToggleState) {
                            { onEvent(ModulesSelectionByLanguageUiEvent.SetAllSelected(allToggleState != ToggleableState.On)) }
                        },
                    )
                    // The label is not clickable by itself; taps on it go to the row's clickable.
                    Text(
                        text = stringResource(Res.string.modules_selection_all),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // While loading, the early return from the scaffold content skips the list and scrollbar
        // and leaves only the spinner under the header column.
        if (state.loading) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(UiDimensions.space2xl),
                )
            }
            return@TaskDialogScaffold
        }

        // The same list state is given to the LazyColumn and the scrollbar, so the scrollbar
        // follows the list's scroll position.
        val listState = rememberLazyListState()
        // weight(1f) gives the list whatever height the header column leaves, so only the list
        // scrolls.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(modifier = Modifier.fillMaxWidth(), state = listState) {
                // Each group adds one header item, plus one item per module when it is expanded.
                groups.forEach { group ->
                    val expanded = group.languageCode in state.expandedLanguages
                    // Per-group state uses the same rules as "All": 2 of 3 included gives
                    // Indeterminate, 0 gives Off, all gives On.
                    val groupAbbreviations = group.modules.map { it.abbreviation }
                    val includedInGroup = groupAbbreviations.count { it !in state.draftExcluded }
                    val groupToggleState = when {
                        groupAbbreviations.isEmpty() || includedInGroup == 0 -> ToggleableState.Off
                        includedInGroup == groupAbbreviations.size -> ToggleableState.On
                        else -> ToggleableState.Indeterminate
                    }
                    // Keys are prefixed with "group_" and "mod_" so a language code never clashes
                    // with a module abbreviation. LazyColumn keys must be unique, so module keys
                    // combine the language code with the module's position in its group.
                    item(key = "group_${group.languageCode}") {
                        // The header toggles expansion via ToggleLanguageExpansion, while its
                        // checkbox sends SetLanguageSelected(code, true) unless the whole group is
                        // already included.
                        CollapsibleGroupHeaderRow(
                            title = group.languageName,
                            expanded = expanded,
                            onToggle = remember(onEvent, group) {
                                { onEvent(ModulesSelectionByLanguageUiEvent.ToggleLanguageExpansion(group.languageCode)) }
                            },
                            modifier = Modifier.padding(horizontal = ModulesByLanguageCheckboxSpacing),
                            titleFontWeight = FontWeight.Bold,
                            afterExpandIconContent = {
                                TriStateCheckbox(
                                    state = groupToggleState,
                                    onClick = remember(onEvent, group, groupToggleState) {
                                        { onEvent(ModulesSelectionByLanguageUiEvent.SetLanguageSelected(group.languageCode, groupToggleState != ToggleableState.On)) }
                                    },
                                )
                            },
                        )
                    }

                    // Module rows are emitted only for expanded groups, and because keys use the
                    // index, an item's identity follows its position within the sorted group, not
                    // the module.
                    if (expanded) itemsIndexed(group.modules, key = { index, _ -> "mod_${group.languageCode}_$index" }) { _, module ->
                        // A module counts as checked unless its abbreviation is in the draft
                        // exclusion set, so modules start checked.
                        val isChecked = module.abbreviation !in state.draftExcluded
                        // The callback is remembered per abbreviation and shared by the row click
                        // and the checkbox, so both send the same ToggleAbbreviation event.
                        val onToggle = remember(onEvent, module.abbreviation) {
                            { onEvent(ModulesSelectionByLanguageUiEvent.ToggleAbbreviation(module.abbreviation)) }
                        }
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = UiDimensions.minimumTouchTargetSize)
                                    .clickable(onClick = onToggle)
                                    .padding(start = ModulesByLanguageModuleCheckboxStart, end = UiDimensions.spaceXs),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The new checked value is ignored; the box shows the toggled
                                // state only after the event updates draftExcluded and the screen
                                // recomposes.
                                Checkbox(checked = isChecked, onCheckedChange = { onToggle() })
                                // The abbreviation and description split the row width 28 to 72,
                                // and each is cut to one ellipsized line.
                                Text(
                                    text = module.abbreviation,
                                    modifier = Modifier
                                        .weight(0.28f)
                                        .padding(start = ModulesByLanguageCheckboxSpacing),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    color = colors.foreground,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Text(
                                    text = module.description,
                                    modifier = Modifier
                                        .weight(0.72f)
                                        .padding(start = ModulesByLanguageCheckboxSpacing),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    color = colors.ancillaryText,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Supporting content is indented to line up with the abbreviation text
                            // and receives the module with its current checked state.
                            Box(
                                modifier = Modifier.padding(
                                    start = ModulesByLanguageModuleTextStart,
                                    end = dialogHorizontalPadding(),
                                ),
                            ) {
                                moduleSupportingContent(module, isChecked)
                            }
                        }
                    }
                }
            }
            // Drawn in the same Box after the list, so it sits over the list's area.
            LazyListScrollBar(state = listState)
        }
    }
    } // End CompositionLocalProvider
}
