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
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderableLazyItem
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_add_component_cd
import androidx.compose.runtime.key
import ua.fenvovan.mp.shared.generated.resources.*
import ua.fenvovan.mp.common.ui.control.AbbreviationDescriptionLanguageFields
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors

/**
 * Passed with each row's drag bindings, so every card in this list shares one reorder group.
 */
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
    // A local copy lets the null check smart-cast; a property read through state could not be
    // smart-cast to non-null.
    val editor = state.editor
    when {
        editor != null -> CompositeBibleModuleEditorScreen(
            hostSize = hostSize,
            editor = editor,
            modules = state.physicalModules,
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
 * Asks before deleting the module named by pendingDeleteAbbreviation. OK sends ConfirmDeleteModule
 * and leaves the deletion to the event handler.
 */
@Composable
fun CompositeBibleModuleDeleteConfirmDialog(
    pendingDeleteAbbreviation: String,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Remembered per onEvent, so the dialog gets the same lambda across recompositions. Tapping
    // outside and pressing Cancel both send DismissDeleteModule.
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

@Composable
private fun CompositeBibleModulesListScreen(
    hostSize: IntSize,
    state: CompositeBibleModulesState,
    profilePrefs: ProfilePrefs,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    val showProgress = rememberDelayedVisibility(state.loading)
    val listState = rememberLazyListState()
    val dialogTitle = stringResource(Res.string.module_management_composite_bible)
    // Closing the dialog sends Dismiss; the list itself never closes without going through
    // onEvent.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = remember(onEvent) {
            {
                onEvent(CompositeBibleModulesUiEvent.Dismiss)
            }
        },
        contentPadding = dialogListBodyPadding(),
        header = {
            Text(text = dialogTitle)
            Button(onClick = {
                onEvent(CompositeBibleModulesUiEvent.StartAdd)
            }) {
                @Suppress("DEPRECATION")
                val addIcon = remember { IonIcons.Add }
                Icon(imageVector = addIcon, contentDescription = null, modifier = Modifier.size(ScriptureTextStandard.resolvedFontSize().scaledDp()))
            }
            var menuExpanded by remember { mutableStateOf(false) }
            Box {
                // This flag lives in the header's composition, so the menu starts closed whenever
                // the header is composed again from scratch.
                IconButton(onClick = { menuExpanded = true }) {
                    @Suppress("DEPRECATION")
                    val overflowIcon = remember { IonIcons.EllipsisVertical }
                    Icon(imageVector = overflowIcon, contentDescription = null, modifier = Modifier.size(ScriptureTextStandard.resolvedFontSize().scaledDp()))
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    DropdownMenuItem(
                        text = { Text(text = stringResource(Res.string.composite_bible_modules_sort_by_priority)) },
                        onClick = {
                            menuExpanded = false
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(text = stringResource(Res.string.composite_bible_modules_sort_alphabetically)) },
                        onClick = {
                            menuExpanded = false
                        },
                    )
                }
            }
        },
    ) {
        // The reorder state wraps the same listState that the pane scrolls, so drag positions
        // follow the list's current scroll offset.
        val reorderListState = rememberReorderableLazyListState(listState)
        AppSimpleListPane(
            state = listState,
            loading = state.loading,
            showProgress = showProgress,
            error = state.error,
            emptyText = if (state.entries.isEmpty()) {
                stringResource(Res.string.composite_bible_modules_empty)
            } else {
                null
            },
            errorColor = interfaceStyleColors().errorText,
            contentPadding = PaddingValues(8.dp),
        ) {
            // Keys come from the abbreviation, so abbreviations must be unique within entries.
            // Compose rejects duplicate keys in a lazy list, and a stable key lets a row keep its
            // state when the order changes.
            items(
                count = state.entries.size,
                key = { index -> state.entries[index].abbreviation },
            ) { index ->
                val entry = state.entries[index]
                // This key must match the one given to items() and to the drag bindings, so the
                // reorder state can find the row being dragged.
                ReorderableItem(
                    reorderableLazyListState = reorderListState,
                    key = entry.abbreviation,
                ) { isDragging ->
                    val elevation = animateDpAsState(
                        targetValue = if (isDragging) 8.dp else 1.dp,
                        label = "composite_module_drag_elevation",
                    )
                    CompositeModuleListCard(
                        entry = entry,
                        profilePrefs = profilePrefs,
                        activeCompositeBibleModule = state.activeCompositeBibleModule,
                        dragBindings = DragOnlyHandleBindings(
                            state = reorderListState,
                            key = entry.abbreviation,
                            hapticFeedback = LocalHapticFeedback.current,
                            groupId = CompositeBibleReorderGroupId,
                        ),
                        elevation = elevation.value,
                        onEvent = onEvent,
                    )
                }
            }
        }
    }
}

/**
 * A list row showing the abbreviation, optional description and component summary, with a trailing
 * delete button.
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
    val mappingSummary = compositeMappingSummary(module, customBookSets)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this column takes onClick, so a tap on the delete button never also opens the
        // module.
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
            // A blank description is skipped rather than shown as an empty line that would still
            // take spacing.
            if (module.description.isNotBlank()) {
                Text(
                    text = module.description,
                    color = colors.foreground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // With no components the summary is empty and the line is skipped, so no blank gap is
            // added by spacedBy.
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
    val parts = mutableListOf<String>()
    for (component in module.components) {
        // The title comes from the custom book sets passed in, so a component's set is labelled by
        // that list.
        val setTitle = bookSetSelectionTitle(component.bookSet, customBookSets)
        parts.add("${component.moduleAbbreviation} · $setTitle")
    }
    // Two components give, for example, "A · Set1; B · Set2"; none give an empty string.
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
    // Colors are read once here and passed to the header.
    val colors = interfaceStyleColors()
    // The list state is remembered, so scroll position survives recomposition; it and the reorder
    // state are handed to the content together.
    val listState = rememberLazyListState()
    val reorderListState = rememberVerticalReorderListState()
    val density = LocalDensity.current
    val spacingPx = with(density) { UiDimensions.spaceSm.toPx() }
    // The minimum touch target size in pixels is passed as the fallback row height, and the small
    // spacing is converted with the same density, so both are in pixels.
    val fallbackRowHeightPx = with(density) { UiDimensions.minimumTouchTargetSize.toPx() }
    // A blank original abbreviation means a new module is being created
    val title = if (editor.originalAbbreviation.isNullOrBlank()) {
        stringResource(Res.string.composite_bible_modules_editor_create_title)
    } else {
        stringResource(Res.string.composite_bible_modules_editor_edit_title)
    }
    // Cancelling the dialog sends CancelEditor through onEvent, the same callback the header and
    // content use.
    TaskDialogScaffold(
        onCancel = { onEvent(CompositeBibleModulesUiEvent.CancelEditor) },
        contentPadding = dialogListBodyPadding(),
        header = {
            CompositeBibleModuleEditorHeader(
                title,
                onEvent,
                editor,
                physicalModules,
                colors
            )
        },
        content = {
            CompositeBibleModuleEditorContent(
                editor,
                onEvent,
                reorderListState,
                listState,
                physicalModules,
                profilePrefs,
                bookInfos,
                fallbackRowHeightPx,
                spacingPx,
                this
            )
        },
        hostSize = hostSize,
    )
}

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
                imageVector = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.composite_bible_modules_delete_cd),
                tint = colors.ancillaryText,
                buttonSize = UiDimensions.fieldClearIconSize,
                onClick = remember(onEvent, row) {
                    { onEvent(CompositeBibleModulesUiEvent.DeleteComponent(row.id)) }
                },
            )
        }
        // Both callbacks open the book set flow for this row and differ only in the start point,
        // SELECTOR or INDIVIDUAL.
        BookSetSelectionChip(
            selection = row.component.bookSet,
            customBookSets = profilePrefs.bookSets.customBookSets,
            modulePrefs = null,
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
 * Shows one of three bodies: a loading bar, an empty message, or the module list. Which one
 * appears depends on state.loading and whether state.modules is empty.
 */
@Composable
private fun CompositeBibleModulesListScreen(
    title: String,
    state: CompositeBibleModulesState,
    profilePrefs: ProfilePrefs,
    showProgress: Boolean,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
    windowSize: DpSize,
    colors: InterfaceStyleColors,
) {
    // The list state is created outside the loading and empty branches. That keeps the scroll
    // position while the list is briefly replaced, and it is the same state the scroll bar reads.
    val listState = rememberLazyListState()
    TaskDialogScaffold(
        modifier = dialogWindowModifier(windowSize),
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
        // The progress bar replaces the list only while nothing has been loaded yet. During a
        // reload that already has modules, the old list stays visible instead of flickering to a
        // bar. When showProgress is false, this branch draws nothing at all.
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
            Box(modifier = Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                ) {
                    // Abbreviation is the item key, so each module's row state follows it when the
                    // list reorders. LazyColumn rejects duplicate keys, so two modules with the
                    // same abbreviation would fail here.
                    items(state.modules, key = { module -> module.abbreviation }) { module ->
                        CompositeBibleModuleItem(
                            module = module,
                            profilePrefs = profilePrefs,
                            onEvent = onEvent,
                        )
                    }
                }
                // The scroll bar is placed after the list in the Box, so it draws on top of the
                // items rather than taking width from them.
                LazyListScrollBar(listState)
            }
        }
    }
}

/**
 * A per-module action menu titled with the module's abbreviation. Each entry forwards menuModule
 * inside its event.
 */
@Composable
private fun CompositeBibleModulesMenuDialog(
    state: CompositeBibleModulesState,
    menuModule: CompositeBibleModule,
    profilePrefs: ProfilePrefs,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
    windowSize: DpSize,
    colors: InterfaceStyleColors,
) {
    // The dialog never hides itself. Back press, an outside click and the Close button all send
    // CloseModuleMenu, so the caller must stop passing menuModule for it to go away. Platform
    // default width is off so that dialogWindowModifier alone sets the size.
    AlertDialog(
        onDismissRequest = {
            onEvent(CompositeBibleModulesUiEvent.CloseModuleMenu)
        },
        confirmButton = {},
        dismissButton = {
            Button(onClick = {
                onEvent(CompositeBibleModulesUiEvent.CloseModuleMenu)
            }) {
                Text(stringResource(Res.string.dialog_close))
            }
        },
        heading = {
            Surface(color = colors.background, modifier = Modifier.fillMaxWidth()) {
                Column {
                    Text(
                        menuModule.abbreviation,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.foreground,
                    )
                    Divider(thickness = 1.dp, color = DialogDividerColor)
                }
            }
        },
        containerColor = colors.background,
        menu = {
            Column {
                // The menu actions send their event without also sending CloseModuleMenu. Whether
                // the menu closes afterwards is left to whoever handles the event.
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.EditModule(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CompositeBibleModuleMenuRow(
                        icon = FenvoVanIcons.edit,
                        text = stringResource(Res.string.common_edit),
                        tone = colors.foreground,
                    )
                }
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.OpenParts(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CompositeBibleModuleMenuRow(
                        icon = FenvoVanIcons.edit,
                        text = stringResource(Res.string.composite_bible_modules_manage_parts),
                        tone = colors.foreground,
                    )
                }
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.OpenErrorLog(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CompositeBibleModuleMenuRow(
                        icon = FenvoVanIcons.errorOutline,
                        text = stringResource(Res.string.composite_bible_modules_show_log),
                        tone = colors.foreground,
                    )
                }
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.ShowLocation(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CompositeBibleModuleMenuRow(
                        icon = FenvoVanIcons.folderOpen,
                        text = stringResource(Res.string.composite_bible_modules_view_location),
                        tone = colors.foreground,
                    )
                }
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.SetDefaultProfileModule(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // This marks the module as the profile default when its identity, built from
                    // the composite source kind and its file path, equals the stored default. Two
                    // modules with the same abbreviation but different files are told apart by
                    // path. The row stays clickable even when already checked.
                    val checked =
                        moduleIdentityRef(
                            sourceKind = LocalModuleSourceKind.COMPOSITE_BIBLE,
                            filePath = menuModule.filePath,
                        ) == profilePrefs.defaultBibleModule
                    CompositeBibleModuleMenuRow(
                        icon = FenvoVanIcons.checked,
                        text = stringResource(Res.string.composite_bible_modules_set_default),
                        tone = if (checked) MaterialTheme.colorScheme.primary else colors.foreground,
                    )
                }
            }
        },
        modifier = dialogWindowModifier(windowSize),
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    )
}

/**
 * The icon and label always share one tint, so the default-module highlight colours both together.
 */
@Composable
private fun CompositeBibleModuleMenuRow(
    icon: org.jetbrains.compose.resources.DrawableResource,
    text: String,
    tone: androidx.compose.ui.graphics.Color,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FenvoVanIcon(resource = icon, contentDescription = text, tint = tone)
        EditableListSeparatorWidth()
        Text(text = text, style = MaterialTheme.typography.bodyMedium, color = tone)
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
    physicalModules: List<ModuleListItem>,
    colors: InterfaceStyleColors,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Confirm is enabled only while the editor reports a confirmable state. Adding a component is
    // blocked when there are no physical modules to choose from.
    TaskDialogConfirmCancelHeader(
        title = title,
        onConfirm = { onEvent(CompositeBibleModulesUiEvent.ConfirmEditor) },
        onCancel = { onEvent(CompositeBibleModulesUiEvent.CancelEditor) },
        confirmEnabled = editor.canConfirm,
        actions = {
            SquareIconButton(
                onClick = { onEvent(CompositeBibleModulesUiEvent.AddComponent) },
                iconRes = FenvoVanIcons.add,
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

/**
 * Editor component rows, keyed by row id so that reordering keeps each row's state.
 */
private fun LazyListScope.CompositeBibleModuleEditorItems(
    editor: CompositeBibleModuleEditorState,
    physicalModules: List<ModuleListItem>,
    profilePrefs: ProfilePrefs,
    bookInfos: List<BookInfo>,
    reorderListState: VerticalReorderListState,
    fallbackRowHeightPx: Float,
    spacingPx: Float,
    listState: LazyListState,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Row ids must be unique within editor.items, because Compose rejects duplicate lazy-list
    // keys. Keying by id instead of position lets a row keep its state when it is dragged to a new
    // index.
    itemsIndexed(
        items = editor.items,
        key = { _, row -> row.id },
    ) { itemIndex, row ->
        val databaseModule = physicalModules.firstOrNull { module -> module.fileName == row.databaseFileName }
        // A row whose database file matches no physical module (for example, a removed module)
        // gets an empty book-set list instead of failing. If several modules share the file name,
        // only the first match is used.
        val availableBookSets = databaseModule?.bookSets.orEmpty()
        // The reorder state works with zero-based list positions, while the displayed row number
        // adds one. The first row is shown as 1.
        VerticalReorderableLazyItem(
            index = itemIndex,
            reorderListState = reorderListState,
            fallbackHeightPx = fallbackRowHeightPx,
            spacingPx = spacingPx,
            listState = listState,
        ) { rowDragModifier ->
            CompositeBibleModuleComponentRowItem(
                row = row,
                rowNumber = itemIndex + 1,
                physicalModules = physicalModules,
                availableBookSets = availableBookSets,
                profilePrefs = profilePrefs,
                bookInfos = bookInfos,
                dragModifier = rowDragModifier,
                onEvent = onEvent,
            )
        }
    }
}

// Body of the editor dialog: the abbreviation and description fields above a lazily
// built, reorderable list of modules with its scroll bar.
@Composable
private fun EditorScreen(
    editor: CompositeBibleModuleEditorState,
    onEvent: (CompositeBibleModuleEditorEvent) -> Unit,
    reorderListState: VerticalReorderListState,
    listState: LazyListState,
    physicalModules: List<PhysicalBibleModuleInfo>,
    profilePrefs: ProfilePrefs,
    bookInfos: List<EditBookInfo>,
    fallbackRowHeightPx: Float,
    spacingPx: Float,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The language field is switched off here, so only abbreviation and description are
        // edited.
        AbbreviationDescriptionLanguageFields(
            abbreviation = editor.abbreviation,
            onAbbreviationChange = { onEvent(CompositeBibleModuleEditorEvent.AbbreviationChanged(it)) },
            description = editor.description,
            onDescriptionChange = { onEvent(CompositeBibleModuleEditorEvent.DescriptionChanged(it)) },
            selectedLanguage = "",
            onLanguageSelected = {},
            abbreviationLabel = { Text(stringResource(Res.string.label_abbreviation)) },
            descriptionLabel = { Text(stringResource(Res.string.label_description)) },
            languageLabel = { Text(stringResource(Res.string.label_language)) },
            primaryLanguageText = "",
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            abbreviationSupportingText = if (editor.abbreviationTaken) {
                { Text(stringResource(Res.string.label_name_taken)) }
            } else {
                // Supporting text appears only while the abbreviation is taken.
                null
            },
            showLanguageField = false,
        )
        // weight(1f) gives the list all the height left below the fields.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = UiDimensions.space2xl),
        ) {
            // User scrolling is turned off during a reorder drag, so the list does not scroll
            // under the row being dragged.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                userScrollEnabled = !reorderListState.isReorderDragging,
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
            ) {
                // Item keys come from ref.toKey() and must be unique within the list, because
                // LazyColumn rejects duplicate keys. The index is the position in moduleRefs: rows
                // show it 1-based, and RemoveModule uses it as is.
                editor.moduleRefs.forEachIndexed { index, ref ->
                    item(key = ref.toKey()) {
                        val manualDraggedKey = reorderListState.manualDraggedKey
                        // Only physical refs are looked up among the installed modules. For any
                        // other ref, info stays null.
                        val physicalRef = ref as? CompositeBibleModuleRef.PhysicalModuleRef
                        val info = physicalRef?.shortName?.let { shortName ->
                            physicalModules.firstOrNull {
                                it.shortName == shortName
                            }
                        }
                        val fileName = info?.fileName
                        // Prefers the installed module's file name and falls back to the ref's
                        // short name. It is null for refs that are not physical.
                        val moduleName = fileName ?: physicalRef?.shortName
                        key(ref.toKey()) {
                            // Book filters are keyed by the module name when it is not blank,
                            // otherwise by compositeRefKey(ref). This lets refs without a module
                            // name keep their own filter.
                            DraggableCompositeModuleRow(
                                title = moduleName?.let { moduleName ->
                                    info?.name?.takeIf { moduleName.isNotBlank() }
                                },
                                shortName = if (info != null) {
                                    // Drops the extension for display, so "abc.fenvovan" becomes
                                    // "abc".
                                    info.fileName?.removeSuffix(".fenvovan")
                                } else {
                                    moduleName?.removeSuffix(".fenvovan")
                                },
                                isMissing = info == null && fileName != null,
                                compatible = info?.let {
                                    // Only modules that were found are checked against the default
                                    // profile. Refs with no info count as compatible.
                                    isCompatibleWithDefaultProfile(
                                        module = info,
                                        profilePrefs = profilePrefs,
                                    )
                                } ?: true,
                                displayNumber = index + 1,
                                bookFilter = editor.bookFilters[moduleName?.takeIf { it.isNotBlank() }
                                    ?: compositeRefKey(ref)],
                                currentBookNumber = (ref as? CompositeBibleModuleRef.BiblePageRef)
                                    ?.bookNumber,
                                bookInfos = bookInfos,
                                showReorderHandle = true,
                                isBeingDragged = manualDraggedKey == ref.toKey(),
                                restingOffsetPx = reorderListState.restingTranslateFor(ref.toKey()),
                                onBookFilterSelected = { key, value ->
                                    onEvent(
                                        CompositeBibleModuleEditorEvent.BookFilterChanged(
                                            key,
                                            value
                                        )
                                    )
                                },
                                onRemove = if (ref is CompositeBibleModuleRef.PhysicalModuleRef) {
                                    { onEvent(CompositeBibleModuleEditorEvent.RemoveModule(index)) }
                                } else {
                                    // Only physical modules get a remove action.
                                    null
                                },
                                onDragStart = { pointerStartY ->
                                    reorderListState.start(ref.toKey(), pointerStartY)
                                },
                                onDrag = { deltaY -> reorderListState.drag(deltaY) },
                                onDragEnd = { reorderListState.end() },
                                onDragCancel = { reorderListState.cancel() },
                                itemKey = ref.toKey(),
                            )
                        }
                    }
                }
            }
            // Declared after the list in the same Box, so it is drawn over the list.
            LazyListScrollBar(
                state = listState,
            )
        }
    }
}

// Callback a component row passes to its module dropdown.
private fun onComponentModuleSelected(
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
    row: CompositeBibleComponentRow,
    abbreviation: String,
) {
    // The row id tells the handler which component row to update.
    onEvent(CompositeBibleModulesUiEvent.ComponentModuleSelected(row.id, abbreviation))
}
