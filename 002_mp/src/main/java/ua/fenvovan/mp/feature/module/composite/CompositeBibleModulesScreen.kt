/*
 * Renders the composite Bible module management UI from a state object and reports every user
 * action back as a CompositeBibleModulesUiEvent through one onEvent callback.
 * CompositeBibleModulesScreen picks the editor while state.editor is set and the module list
 * otherwise; the delete confirmation dialog is a separate entry point. The composables keep only
 * view-local state (scroll positions, reorder drag state, density-derived pixel sizes); modules,
 * editor fields, component rows and flags such as canAdd, canConfirm and abbreviationTaken all
 * come from the caller's state. Component rows send their row.id with each event, so the event
 * handler decides what changes and the next state redraws the screen.
 */
package ua.fenvovan.mp.feature.module.composite

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.rememberDelayedVisibility
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_ok
import ua.fenvovan.mp.shared.generated.resources.composite_bible_delete_module_confirmation_text
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_empty
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_sort_alphabetically
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_sort_by_priority
import ua.fenvovan.mp.shared.generated.resources.module_management_composite_bible
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule
import ua.fenvovan.mp.feature.bookset.bookSetSelectionTitle
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_delete_cd
import androidx.compose.ui.platform.LocalDensity
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_editor_create_title
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_editor_edit_title
import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_drag_cd
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.shared.generated.resources.common_cancel
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_delete_confirm
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_delete_module
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_module_cd
import ua.fenvovan.mp.shared.generated.resources.interface_combo_module_label
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogProperties
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.common_edit
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_add_cd
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_manage_parts
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_set_default
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_show_log
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_view_location
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.module_management_back
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_add_component_cd
import androidx.compose.runtime.key
import ua.fenvovan.mp.shared.generated.resources.*
import ua.fenvovan.mp.common.ui.control.AbbreviationDescriptionLanguageFields
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors

private const val CompositeBibleReorderGroupId: String = "composite_bible_modules"

private val CompositeBibleModuleDropdownMaxHeight = 320.dp

// Shows the editor while one is open, otherwise the list of composite modules.
@Composable
fun CompositeBibleModulesScreen(
    hostSize: IntSize,
    state: CompositeBibleModulesState,
    profilePrefs: ProfilePrefs,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Copying the property into a local val lets the non-null branch below smart-cast it, which a
    // read of another class's property does not always permit.
    val editor = state.editor
    // The editor takes precedence: while it is open the list screen is not composed, so the list's
    // scroll state is recreated when the editor closes.
    when {
        editor != null -> CompositeBibleModuleEditorScreen(
            hostSize = hostSize,
            editor = editor,
            physicalModules = state.physicalModules,
            profilePrefs = profilePrefs,
            bookInfos = state.bookInfos,
            onEvent = onEvent,
        )
        else -> CompositeBibleModulesListScreen(
            hostSize = hostSize,
            state = state,
            profilePrefs = profilePrefs,
            onEvent = onEvent,
        )
    }
}

/**
 * Confirmation dialog naming the module about to be deleted; OK sends ConfirmDeleteModule, while
 * Cancel and dismissing the dialog both send DismissDeleteModule, so the pending delete is either
 * confirmed or cleared by the event handler.
 */
@Composable
fun CompositeBibleModuleDeleteConfirmDialog(
    pendingDeleteAbbreviation: String,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // remember keyed on onEvent keeps one lambda instance across recompositions as long as the
    // callback is unchanged, so the dialog receives a stable dismiss parameter.
    val onDismissDeleteConfirm = remember(onEvent) {
        {
            onEvent(CompositeBibleModulesUiEvent.DismissDeleteModule)
        }
    }
    AppAlertDialog(
        onDismissRequest = onDismissDeleteConfirm,
        confirmButton = {
            OutlinedButton(onClick = {
                onEvent(CompositeBibleModulesUiEvent.ConfirmDeleteModule)
            }) {
                Text(text = stringResource(Res.string.action_ok))
            }
        },
        dismissButton = {
            OutlinedButton(onClick = {
                onEvent(CompositeBibleModulesUiEvent.DismissDeleteModule)
            }) {
                Text(text = stringResource(Res.string.action_cancel))
            }
        },
        text = {
            Text(
                text = stringResource(
                    Res.string.composite_bible_delete_module_confirmation_text,
                    pendingDeleteAbbreviation,
                ),
            )
        },
    )
}

/**
 * One module in the list: a tappable text column (abbreviation, optional description, component
 * summary) followed by a delete button; onClick sits on the column only, so tapping the delete
 * button fires onDelete alone.
 */
@Composable
internal fun CompositeBibleModuleListItem(
    module: CompositeBibleModule,
    customBookSets: List<CustomBookSet>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // Recomputed on each composition from the module's components and the profile's custom book
    // sets.
    val mappingSummary = compositeMappingSummary(module, customBookSets)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width the delete button does not use, so long
        // abbreviations ellipsize instead of pushing the button out of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = module.abbreviation,
                color = colors.foreground,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // Blank descriptions are skipped entirely, so spacedBy adds no empty gap for them.
            if (module.description.isNotBlank()) {
                Text(
                    text = module.description,
                    color = colors.foreground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The summary is blank when the module has no components, since joining an empty list
            // gives an empty string; the line is then omitted.
            if (mappingSummary.isNotBlank()) {
                Text(
                    text = mappingSummary,
                    color = colors.ancillaryText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Uses iconSize here, while component rows below size the same icon through buttonSize.
        SquareIconButton(
            onClick = onDelete,
            imageVector = FenvoVanIcons.close,
            contentDescription = stringResource(Res.string.composite_bible_modules_delete_cd),
            tint = colors.ancillaryText,
            iconSize = UiDimensions.fieldClearIconSize,
        )
    }
}

// Each component is shown as "<module abbreviation> · <book set title>", joined with "; ".
@Composable
private fun compositeMappingSummary(
    module: CompositeBibleModule,
    customBookSets: List<CustomBookSet>,
): String {
    // Example: components (A, set titled X) and (B, set titled Y) give "A · X; B · Y".
    val parts = mutableListOf<String>()
    for (component in module.components) {
        // The title is resolved against the custom book sets passed in, so a component using a
        // custom set shows that set's title.
        val setTitle = bookSetSelectionTitle(component.bookSet, customBookSets)
        parts.add("${component.moduleAbbreviation} · $setTitle")
    }
    // No separator is added after the last part; a module with one component yields just "A · X".
    return parts.joinToString(separator = "; ")
}

// Lays out the composite module editor dialog: a header with the title and the reorderable module list below it.
@Composable
private fun CompositeBibleModuleEditorScreen(
    hostSize: IntSize,
    editor: CompositeBibleModuleEditorState,
    physicalModules: List<InstalledModule>,
    profilePrefs: ProfilePrefs,
    bookInfos: List<BookSetBookInfo>,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Colors, list state and reorder state are created once here and shared by the header and
    // every component row.
    val colors = interfaceStyleColors()
    val listState = rememberLazyListState()
    // One reorder state covers the whole component list; it is read below to block user scrolling
    // and handed to each row.
    val reorderListState = rememberVerticalReorderListState()
    val density = LocalDensity.current
    // Pixel sizes are converted once with the current density and passed to every row together
    // with the reorder and list states.
    val spacingPx = with(density) { UiDimensions.spaceSm.toPx() }
    val fallbackRowHeightPx = with(density) { UiDimensions.minimumTouchTargetSize.toPx() }
    // A blank original abbreviation means a new module is being created
    val title = if (editor.originalAbbreviation.isNullOrBlank()) {
        stringResource(Res.string.composite_bible_modules_editor_create_title)
    } else {
        stringResource(Res.string.composite_bible_modules_editor_edit_title)
    }
    // Dismissing the dialog sends CancelEditor, the same event as the header's cancel action, so
    // both discard the edit in the same way.
    TaskDialogScaffold(
        onDismiss = { onEvent(CompositeBibleModulesUiEvent.CancelEditor) },
        contentPadding = dialogListBodyPadding(),
        header = {
            CompositeBibleModuleEditorHeader(
                title = title,
                editor = editor,
                physicalModules = physicalModules,
                colors = colors,
                onEvent = onEvent,
            )
        },
        content = {
            AbbreviationDescriptionLanguageFields(
                abbreviation = editor.abbreviation,
                onAbbreviationChange = compositeBibleModuleAbbreviationChanged(onEvent),
                description = editor.description,
                onDescriptionChange = compositeBibleModuleDescriptionChanged(onEvent),
                language = "",
                onLanguageChange = compositeBibleModuleIgnoredTextChange,
                abbreviationLabel = { Text(stringResource(Res.string.label_abbreviation)) },
                descriptionLabel = { Text(stringResource(Res.string.label_description)) },
                languageLabel = { Text(stringResource(Res.string.label_language)) },
                languageDisplayName = "",
                modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
                abbreviationSupportingText = if (editor.abbreviationTaken) {
                    { Text(stringResource(Res.string.label_name_taken)) }
                } else {
                    null
                },
                showLanguage = false,
            )
            // weight(1f) gives the list the height left below the fields. User scrolling is off
            // during a reorder drag, so the list does not scroll under the dragged row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(top = UiDimensions.space2xl),
            ) {
                // Rows are keyed by component id below, so a row keeps its composition and
                // position identity when the items are reordered.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    userScrollEnabled = !reorderListState.isReorderDragging(),
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                ) {
                    // Keys come from editor.items ids, so ids must be unique within the list; the
                    // row content is built as a function of the item scope and index and invoked
                    // at once with this scope.
                    items(count = editor.items.size, key = { index -> editor.items[index].id }) { index ->
                        CompositeBibleComponentItemContent(
                            items = editor.items,
                            physicalModules = physicalModules,
                            profilePrefs = profilePrefs,
                            bookInfos = bookInfos,
                            reorderListState = reorderListState,
                            editor = editor,
                            fallbackRowHeightPx = fallbackRowHeightPx,
                            spacingPx = spacingPx,
                            listState = listState,
                            onEvent = onEvent,
                        )(this, index)
                    }
                }
                // The scrollbar is drawn over the list inside the same Box and follows the shared
                // listState.
                LazyListScrollBar(state = listState)
            }
        },
        hostSize = hostSize,
    )
}

/**
 * Combo box of installed modules that reports only the chosen module's abbreviation; options are
 * labelled by description, falling back to abbreviation when the description is blank, and
 * searching matches both fields.
 */
@Composable
private fun CompositeBibleModuleDropdown(
    selectedAbbreviation: String,
    selectedDescription: String,
    modules: List<InstalledModule>,
    onModuleSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Blank parts are dropped before joining: abbreviation "A" with description "Alpha" shows "A -
    // Alpha", with a blank description just "A".
    val selectedLabel = listOf(selectedAbbreviation, selectedDescription)
        .filter(String::isNotBlank)
        .joinToString(" - ")
    // selectedOption is null when no installed module has the selected abbreviation; the combo
    // then shows only the selectedText label.
    InterfaceComboBox(
        selectedText = selectedLabel,
        options = modules,
        optionLabel = { module -> module.description.ifBlank { module.abbreviation } },
        onOptionSelected = { module -> onModuleSelected(module.abbreviation) },
        label = AnnotatedString(stringResource(Res.string.interface_combo_module_label)),
        modifier = modifier,
        selectedOption = modules.firstOrNull { it.abbreviation == selectedAbbreviation },
        optionSearchFields = { module -> listOf(module.abbreviation, module.description) },
    )
}

// A single composite Bible component row: drag handle, module dropdown, delete button
// and book set selection chip.
@Composable
internal fun CompositeBibleComponentListItem(
    row: CompositeBibleComponentRow,
    modules: List<InstalledModule>,
    profilePrefs: ProfilePrefs,
    books: List<BookSetBookInfo>,
    modifier: Modifier = Modifier,
    dragHandleModifier: Modifier = Modifier,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Null when the component's module is not installed, in which case the description is empty
    // and the dropdown label falls back to the abbreviation alone.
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
            // The caller's drag modifier is attached only to the handle, so reorder drags start
            // from it while the dropdown and delete button keep their own taps.
            DragHandle(
                contentDescription = stringResource(Res.string.composite_bible_modules_drag_cd),
                modifier = dragHandleModifier,
            )
            // Callbacks are remembered with row as a key, so a changed row produces new lambdas
            // that capture the current row.id.
            CompositeBibleModuleDropdown(
                selectedAbbreviation = row.component.moduleAbbreviation,
                selectedDescription = selectedModule?.description.orEmpty(),
                modules = modules,
                onModuleSelected = remember(onEvent, row) {
                    { abbreviation -> onEvent(CompositeBibleModulesUiEvent.ComponentModuleSelected(row.id, abbreviation)) }
                },
                modifier = Modifier.weight(1f),
            )
            // Deleting sends only the row id; the row disappears when the next editor state no
            // longer contains it.
            SquareIconButton(
                imageVector = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.composite_bible_modules_delete_cd),
                tint = colors.ancillaryText,
                buttonSize = UiDimensions.fieldClearIconSize,
                onClick = remember(onEvent, row) {
                    { onEvent(CompositeBibleModulesUiEvent.DeleteComponent(row.id)) }
                },
            )
        }
        // The chip offers two ways into book set selection, the general selector or individual
        // books; both send OpenBookSetFlow with this row's id and the chosen start point.
        BookSetSelectionChip(
            selection = row.component.bookSet,
            customBookSets = profilePrefs.bookSets.customBookSets,
            currentBookNumber = null,
            books = books,
            onOpenSelector = remember(onEvent, row) {
                { onEvent(CompositeBibleModulesUiEvent.OpenBookSetFlow(row.id, BookSetSelectionFlowStart.SELECTOR)) }
            },
            onOpenIndividualBooks = remember(onEvent, row) {
                { onEvent(CompositeBibleModulesUiEvent.OpenBookSetFlow(row.id, BookSetSelectionFlowStart.INDIVIDUAL)) }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Module list dialog: a back header with add and close actions above a progress bar, an empty
 * message or the scrollable module list.
 */
@Composable
private fun CompositeBibleModulesListScreen(
    hostSize: IntSize,
    state: CompositeBibleModulesState,
    profilePrefs: ProfilePrefs,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    val title = stringResource(Res.string.module_management_composite_bible)
    // The progress bar is gated by rememberDelayedVisibility driven by state.loading rather than
    // by the loading flag directly.
    val showProgress = rememberDelayedVisibility(state.loading)
    val colors = interfaceStyleColors()
    val listState = rememberLazyListState()
    // Back sends NavigateBack, while the close button and dismissing the dialog both send Dismiss;
    // the add button is enabled only when state.canAdd is set.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(CompositeBibleModulesUiEvent.Dismiss) },
        header = {
            TaskDialogBackHeader(
                title = title,
                onBack = { onEvent(CompositeBibleModulesUiEvent.NavigateBack) },
                backContentDescription = stringResource(Res.string.module_management_back),
                actions = {
                    SquareIconButton(
                        onClick = { onEvent(CompositeBibleModulesUiEvent.AddModule) },
                        imageVector = FenvoVanIcons.add,
                        contentDescription = stringResource(Res.string.composite_bible_modules_add_cd),
                        enabled = state.canAdd,
                        tint = colors.foreground,
                    )
                    TaskDialogCloseIconButton(
                        onClick = { onEvent(CompositeBibleModulesUiEvent.Dismiss) },
                        contentDescription = stringResource(Res.string.dialog_close),
                        tint = colors.foreground,
                    )
                },
            )
        },
    ) {
        // Three cases: loading with no modules shows the progress bar (once showProgress allows
        // it), an empty list when not loading shows the empty message, and any non-empty list is
        // shown even while loading, without a progress bar.
        if (state.loading && state.modules.isEmpty()) {
            if (showProgress) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding()),
                )
            }
        } else if (state.modules.isEmpty()) {
            EmptyListMessage(
                stringResource(Res.string.composite_bible_modules_empty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding()),
            )
        } else {
            // The Box lets the scrollbar overlay the list, sized to the dialog body.
            Box(modifier = Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                ) {
                    // Modules are keyed by abbreviation, so abbreviations must be unique within
                    // state.modules.
                    items(count = state.modules.size, key = { index -> state.modules[index].abbreviation }) { index ->
                        CompositeBibleModulesListItemContent(state.modules, profilePrefs, onEvent)(this, index)
                    }
                }
                LazyListScrollBar(listState)
            }
        }
    }
}

/**
 * Editor title bar: confirm/cancel actions plus a button adding a component, enabled only
 * when there are physical modules to pick from.
 */
@Composable
private fun CompositeBibleModuleEditorHeader(
    title: String,
    editor: CompositeBibleModuleEditorState,
    physicalModules: List<InstalledModule>,
    colors: InterfaceStyleColors,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Confirm is enabled only when editor.canConfirm is set; adding a component is blocked while
    // there are no physical modules to choose from.
    TaskDialogConfirmCancelHeader(
        title = title,
        onConfirm = { onEvent(CompositeBibleModulesUiEvent.ConfirmEditor) },
        onCancel = { onEvent(CompositeBibleModulesUiEvent.CancelEditor) },
        confirmEnabled = editor.canConfirm,
        actions = {
            SquareIconButton(
                onClick = { onEvent(CompositeBibleModulesUiEvent.AddComponent) },
                imageVector = FenvoVanIcons.add,
                contentDescription = stringResource(Res.string.composite_bible_modules_add_component_cd),
                enabled = physicalModules.isNotEmpty(),
                tint = colors.foreground,
            )
        },
    )
}

/** Change handler of the editor's abbreviation field. */
private fun compositeBibleModuleAbbreviationChanged(
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
): (String) -> Unit =
    { onEvent(CompositeBibleModulesUiEvent.AbbreviationChanged(it)) }

/** Change handler of the editor's description field. */
private fun compositeBibleModuleDescriptionChanged(
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
): (String) -> Unit =
    { onEvent(CompositeBibleModulesUiEvent.DescriptionChanged(it)) }

/** Change handler of a read-only editor field: edits are ignored. */
private val compositeBibleModuleIgnoredTextChange: (String) -> Unit = { }

// Callback a component row passes to its module dropdown.
private fun onComponentModuleSelected(
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
    row: CompositeBibleComponentRow,
    abbreviation: String,
) {
    // Only the row id and the chosen abbreviation go into the event, not the rest of the row.
    onEvent(CompositeBibleModulesUiEvent.ComponentModuleSelected(row.id, abbreviation))
}
