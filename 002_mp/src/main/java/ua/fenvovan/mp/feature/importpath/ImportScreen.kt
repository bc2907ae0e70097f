/*
 * Renders the import dialog as a scaffold with a title header, a phase-dependent body and a
 * phase-dependent action area beneath it. IDLE offers folder selection. PICKING, PREPARING and
 * APPLYING show a spinner with a progress line. CONFIRM shows a scrollable list of source files
 * and collapsible kind groups with tri-state and per-item checkboxes, plus apply buttons. DONE
 * shows result counts, errors with a copy button and restart reasons. Selection and flow changes
 * leave as ImportUiEvent values through onEvent, while which groups are collapsed is local state
 * shared between ImportConfirmBody and the lazy list builder.
 */
package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.import_explanation
import ua.fenvovan.mp.shared.generated.resources.import_picker_unavailable
import ua.fenvovan.mp.shared.generated.resources.import_select_folder
import androidx.compose.material3.CircularProgressIndicator
import ua.fenvovan.mp.domain.importpath.ImportProgress
import ua.fenvovan.mp.shared.generated.resources.import_progress_applying
import ua.fenvovan.mp.shared.generated.resources.import_progress_examining_zip
import ua.fenvovan.mp.shared.generated.resources.import_progress_importing
import ua.fenvovan.mp.shared.generated.resources.import_progress_reading_input
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.domain.importpath.ImportCandidate
import ua.fenvovan.mp.domain.importpath.ImportKind
import androidx.compose.foundation.layout.padding
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.shared.generated.resources.import_confirm_from
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.CollapsibleGroupHeaderRow
import ua.fenvovan.mp.shared.generated.resources.import_status_add
import ua.fenvovan.mp.shared.generated.resources.import_status_update
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Checkbox
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.shared.generated.resources.import_completed_from
import ua.fenvovan.mp.shared.generated.resources.import_copy_errors_cd
import ua.fenvovan.mp.shared.generated.resources.import_done_result
import ua.fenvovan.mp.shared.generated.resources.import_no_supported_files
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ImportExport
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.dialog.CollapsibleDialogSectionList
import ua.fenvovan.mp.common.ui.dialog.TaskDialogFrame
import ua.fenvovan.mp.common.ui.dialog.TaskDialogPanel
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.domain.importpath.ImportRestartReason
import ua.fenvovan.mp.shared.generated.resources.cancel
import ua.fenvovan.mp.shared.generated.resources.import_dialog_close
import ua.fenvovan.mp.shared.generated.resources.import_dialog_title
import ua.fenvovan.mp.shared.generated.resources.import_restart_reason_fonts
import ua.fenvovan.mp.shared.generated.resources.import_restart_reason_modules
import ua.fenvovan.mp.shared.generated.resources.import_restart_reason_settings
import ua.fenvovan.mp.shared.generated.resources.ok
import androidx.compose.foundation.lazy.LazyItemScope
import ua.fenvovan.mp.shared.generated.resources.import_restart_app
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.ui.state.ToggleableState
import ua.fenvovan.mp.shared.generated.resources.common_ok
import ua.fenvovan.mp.shared.generated.resources.imp_action_add_new
import ua.fenvovan.mp.shared.generated.resources.imp_action_apply_all
import ua.fenvovan.mp.shared.generated.resources.imp_action_update_existing

/**
 * Both the header close button and scaffold dismissal send RequestClose, so the screen itself
 * never closes. Body and actions are stacked inside the scaffold's column, with the actions after
 * the body so they sit below it.
 */
@Composable
fun ImportScreen(
    hostSize: IntSize,
    state: ImportState,
    groupedCandidates: List<ImportCandidateGroup>,
    onEvent: (ImportUiEvent) -> Unit,
) {
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(ImportUiEvent.RequestClose) },
        // The confirmation list uses the list-body padding; every other phase uses the regular content padding.
        contentPadding = if (state.phase == ImportPhase.CONFIRM) dialogListBodyPadding() else dialogContentPadding(),
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.import_dialog_title),
                onDismiss = { onEvent(ImportUiEvent.RequestClose) },
                closeContentDescription = stringResource(Res.string.import_dialog_close),
            )
        },
    ) {
        // The scaffold's ColumnScope receiver is passed on so the confirm list, a ColumnScope
        // extension, can take the remaining height with weight and keep the actions visible below
        // it.
        ImportBody(
            state = state,
            onEvent = onEvent,
            groupedCandidates = groupedCandidates,
            taskDialogScaffold = this,
        )
        // For IDLE and the busy phases this emits nothing, so the body is the only content.
        ImportActions(state = state, onEvent = onEvent)
    }
}

@Composable
private fun ImportIdleBody(
    state: ImportState,
    onEvent: (ImportUiEvent) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.import_explanation),
            style = MaterialTheme.typography.bodySmall,
            color = interfaceStyleColors().ancillaryText,
        )
        // Without a picker the select button is not drawn at all; the error text takes its place.
        if (!state.pickerAvailable) {
            ErrorMessage(text = stringResource(Res.string.import_picker_unavailable))
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                PrimaryActionButton(
                    onClick = { onEvent(ImportUiEvent.SelectFiles) },
                    enabled = state.phase == ImportPhase.IDLE,
                ) {
                    Text(text = stringResource(Res.string.import_select_folder))
                }
            }
        }
        // Any error text held in state appears at the bottom, whether or not the picker is
        // available.
        state.errorMessage?.let { errorMessage ->
            ErrorMessage(text = errorMessage)
        }
    }
}

/**
 * Shared by the picking, preparing and applying phases; only the text changes, driven by the
 * progress value.
 */
@Composable
private fun ImportBusyBody(progress: ImportProgress?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXl),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator()
        Text(
            text = progressMessage(progress),
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * As an expression with no else branch, the when must cover every ImportProgress case plus null,
 * so a new progress case will not compile until it gets a string here.
 */
@Composable
private fun progressMessage(progress: ImportProgress?): String =
    when (progress) {
        is ImportProgress.Importing -> stringResource(Res.string.import_progress_importing, progress.displayRelativePath)
        // No progress reported yet is shown as reading the input files.
        ImportProgress.ReadingInputFiles, null -> stringResource(Res.string.import_progress_reading_input)
        ImportProgress.ExaminingZipContent -> stringResource(Res.string.import_progress_examining_zip)
        ImportProgress.Applying -> stringResource(Res.string.import_progress_applying)
    }

/**
 * Holds the list scroll state and the set of collapsed kinds, then delegates the item layout to
 * importConfirmBodyContent. As a ColumnScope extension it can weight itself to fill the leftover
 * dialog height so only the list scrolls.
 */
@Composable
private fun ColumnScope.ImportConfirmBody(
    sourceFileNames: List<String>,
    groupedCandidates: List<ImportCandidateGroup>,
    selectedTargetPaths: Set<String>,
    onEvent: (ImportUiEvent) -> Unit,
) {
    val listState = rememberLazyListState()
    // Every kind starts collapsed whenever the grouping changes.
    val collapsedKinds = remember(groupedCandidates) {
        // Only top-level group kinds are put in the set, so nested groups start expanded. For
        // example, a group A nesting group B starts as {A}, so only A's header shows. Expanding A
        // empties the set, and B then appears already expanded with its items.
        mutableStateOf(groupedCandidates.map(ImportCandidateGroup::kind).toSet())
    }
    // Remembered per collapsedKinds so the lambda keeps its identity while the grouping is
    // unchanged, which lets the remember keys in header items hold. A kind in the set is removed
    // (expanded); a kind not in the set is added (collapsed).
    val toggleExpanded: (ImportKind) -> Unit = remember(collapsedKinds) {
        { kind ->
            collapsedKinds.value = if (kind in collapsedKinds.value) {
                collapsedKinds.value - kind
            } else {
                collapsedKinds.value + kind
            }
        }
    }
    // The Box takes the column's remaining height via weight; the LazyColumn fills it and the
    // scroll bar shares the same bounds.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            importConfirmBodyContent(
                sourceFileNames = sourceFileNames,
                groupedCandidates = groupedCandidates,
                selectedTargetPaths = selectedTargetPaths,
                onEvent = onEvent,
                collapsedKinds = collapsedKinds,
                toggleExpanded = toggleExpanded,
            )
        }
        // Declared after the list so it draws on top of it, and given the same listState so it
        // tracks the scroll position.
        LazyListScrollBar(listState)
    }
}

/**
 * Emits one row per candidate of a group. Each key is the kind name and target path joined by a
 * slash, e.g. kind X and path p give "X/p", so the same path under two kinds gets distinct keys.
 */
private fun LazyListScope.importConfirmItems(
    group: ImportCandidateGroup,
    selectedTargetPaths: Set<String>,
    onEvent: (ImportUiEvent) -> Unit,
    nested: Boolean,
) {
    itemsIndexed(
        items = group.items,
        key = { _, candidate -> "${group.kind.name}/${candidate.targetPath}" },
    ) { _, candidate ->
        val checked = candidate.targetPath in selectedTargetPaths
        // The click lambda is remembered per onEvent and candidate so rows keep a stable callback.
        // It sends ToggleCandidate with the candidate's target path.
        ImportConfirmItemRow(
            candidate = candidate,
            checked = checked,
            onToggle = remember(onEvent, candidate) {
                { onEvent(ImportUiEvent.ToggleCandidate(candidate.targetPath)) }
            },
            nested = nested,
        )
    }
}

// Lists the source file names chosen for import, under a confirmation line.
@Composable
private fun ImportConfirmSourceFiles(
    sourceFileNames: List<String>
) {
    val colors = interfaceStyleColors()
    // Uses the same item padding as the list rows so the block lines up with the group headers
    // beneath it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(dialogListItemPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.import_confirm_from),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each name becomes its own bullet line, indented by spaceXl, in the order given.
        sourceFileNames.forEach { fileName ->
            Text(
                text = "• $fileName",
                modifier = Modifier.padding(start = UiDimensions.spaceXl),
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Builds a header title from the kind name, an add/update status and the item count. A tri-state
 * selection checkbox is shown only for supported kinds that have selectable items.
 */
@Composable
private fun ImportConfirmGroupHeader(group: ImportCandidateGroup, expanded: Boolean, selectedTargetPaths: Set<String>, onToggleExpanded: () -> Unit, onToggleKind: () -> Unit, nested: Boolean = false) {
    // For example, 5 items of which 2 exist give newCount 3. Both counts are above zero, so the
    // status reads add / update.
    val existingCount = group.items.count { it.exists }
    val newCount = group.items.size - existingCount
    val status = when {
        // Unsupported kinds get an empty status, which also keeps the status text out of the title
        // below.
        !group.kind.isSupported -> ""
        existingCount > 0 && newCount > 0 -> "${stringResource(Res.string.import_status_add)} / ${stringResource(Res.string.import_status_update)}"
        existingCount > 0 -> stringResource(Res.string.import_status_update)
        else -> stringResource(Res.string.import_status_add)
    }
    // Produces "Name. status (n)", or "Name (n)" when the status is empty; for example, 5 new
    // items give "Name. add (5)" using the localized strings.
    val title = buildString {
        append(stringResource(group.kind.titleResource()))
        if (status.isNotEmpty()) append(". ", status)
        append(" (", group.items.size, ")")
    }
    // Nested groups are indented from the start edge
    Row(
        Modifier.fillMaxWidth().padding(dialogListItemPadding()).padding(start = if (nested) UiDimensions.spaceXl else 0.dp),
        Arrangement.spacedBy(UiDimensions.checkboxLabelSpacing),
        Alignment.CenterVertically
    ) {
        // The checkbox depends on selectableItems, not on items, so a supported group whose items
        // are all unselectable shows only the title.
        if (group.kind.isSupported && group.selectableItems.isNotEmpty()) {
            // An unspecified minimum interactive size drops the enforced touch-target padding so
            // the checkbox sits compactly beside the title.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                ImportConfirmGroupHeaderContent(group, selectedTargetPaths, onToggleKind)
            }
        }
        // The title row takes the remaining width. Clicking it flips expansion, which is separate
        // from the checkbox that changes selection.
        CollapsibleGroupHeaderRow(title, expanded, onToggleExpanded, Modifier.weight(1f), MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun ImportConfirmItemRow(
    candidate: ImportCandidate,
    checked: Boolean,
    onToggle: () -> Unit,
    nested: Boolean = false,
) {
    val colors = interfaceStyleColors()
    // Unsupported candidates get neither a checkbox nor a click handler; only their path text is
    // shown.
    val selectable = candidate.isSupported
    // Top-level items are indented by spaceXl and nested items by twice that, one step deeper than
    // nested headers, which use spaceXl.
    val nestStart = if (nested) UiDimensions.spaceXl * 2 else UiDimensions.spaceXl
    // The clickable is applied before the padding, so the whole padded row is the tap target; the
    // minimum height keeps rows uniform even without a checkbox.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.dropdownMenuItemCompactMinHeight)
            .then(if (selectable) Modifier.clickable(onClick = onToggle) else Modifier)
            .padding(dialogListItemPadding())
            .padding(start = nestStart),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.checkboxLabelSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selectable) {
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                // Toggling is handled by the row's click modifier.
                Checkbox(checked = checked, onCheckedChange = null)
            }
        }
        // The path text takes the remaining width after the checkbox.
        Text(
            candidate.displayRelativePath,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.foreground,
        )
    }
}

/**
 * Picks the buttons from the state's supported, new and existing flags, with the apply buttons
 * right-aligned.
 */
@Composable
private fun ImportConfirmActions(
    state: ImportState,
    onEvent: (ImportUiEvent) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dialogContentPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.End
    ) {
        // Nothing importable: only a button that dismisses the confirmation
        if (!state.hasSupported) {
            PrimaryActionButton(
                onClick = remember(onEvent) { { onEvent(ImportUiEvent.CancelConfirm) } }
            ) {
                Text(stringResource(Res.string.common_ok))
            }
            // Leaves the Column lambda early so none of the apply buttons are emitted.
            return@Column
        }

        // Add-new appears only when some candidates are new, and update-existing only when some
        // already exist; apply-all is always shown once anything is supported. For example, if
        // every candidate exists, the buttons are update-existing and apply-all. All of them stay
        // disabled until something supported is selected.
        if (state.hasNew) {
            SecondaryActionButton(
                onClick = remember(onEvent) { { onEvent(ImportUiEvent.ApplyAddOnly) } },
                enabled = state.hasSelectedSupported
            ) {
                Text(stringResource(Res.string.imp_action_add_new))
            }
        }
        if (state.hasExisting) {
            SecondaryActionButton(
                onClick = remember(onEvent) { { onEvent(ImportUiEvent.ApplyUpdateOnly) } },
                enabled = state.hasSelectedSupported
            ) {
                Text(stringResource(Res.string.imp_action_update_existing))
            }
        }
        PrimaryActionButton(
            onClick = remember(onEvent) { { onEvent(ImportUiEvent.ApplyAll) } },
            enabled = state.hasSelectedSupported
        ) {
            Text(stringResource(Res.string.imp_action_apply_all))
        }
    }
}

// Body of the import-done view: result summary, unsupported-file notice, error message
// with copy button, the source file list and the restart notice.
@Composable
private fun ImportDoneBody(
    state: ImportState,
    onEvent: (ImportUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // The five counts are passed in a fixed order (imported, updated, skipped, unsupported,
        // failed), which must match the placeholders of the result string.
        val result = state.applyResult
        if (result != null) {
            Text(
                text = stringResource(
                    Res.string.import_done_result,
                    result.importedCount,
                    result.updatedCount,
                    result.skippedCount,
                    result.unsupportedCount,
                    result.failedCount,
                ),
                color = colors.foreground,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
        }
        // All three conditions must hold; any candidate or any apply result suppresses this
        // fallback text.
        if (!state.hasSupported && state.candidates.isEmpty() && result == null) {
            // Nothing detected and no result: show fallback.
            Text(
                text = stringResource(Res.string.import_no_supported_files),
                color = colors.foreground,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
        }
        val errorMessage = state.errorMessage
        if (errorMessage != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                verticalAlignment = Alignment.Top,
            ) {
                // A weight with fill = false lets the message take only the width it needs while
                // still leaving room for the copy button beside it.
                ErrorMessage(
                    text = errorMessage,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Sends CopyErrorText without the text itself; the handler works from state.
                SquareIconButton(
                    imageVector = FenvoVanIcons.copy,
                    contentDescription = stringResource(Res.string.import_copy_errors_cd),
                    onClick = { onEvent(ImportUiEvent.CopyErrorText) },
                    tint = colors.ancillaryText,
                )
            }
        }
        // Same bullet format as the confirm list, but under the completed-from heading.
        if (state.sourceFileNames.isNotEmpty()) {
            Text(
                text = stringResource(Res.string.import_completed_from),
                color = colors.foreground,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
            for (fileName in state.sourceFileNames) {
                Text(
                    text = "• $fileName",
                    modifier = Modifier.padding(start = UiDimensions.spaceXl),
                    color = colors.foreground,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (state.restartPending) {
            // When a restart is pending but there is no apply result, the set is empty and no
            // reason lines are drawn.
            val restartKinds = state.applyResult?.restartKinds ?: emptySet()
            ImportRestartReasons(kinds = restartKinds, color = colors.foreground)
        }
    }
}

/**
 * Maps kinds to restart reasons, drops kinds without one and removes duplicates. Two kinds that
 * share a reason therefore produce a single line, in the order the set yields them.
 */
@Composable
private fun ImportRestartReasons(kinds: Set<ImportKind>, color: Color) {
    val reasons = kinds.mapNotNull { it.restartReason }.distinct()
    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        reasons.forEach { reason ->
            val text = when (reason) {
                ImportRestartReason.MODULES -> stringResource(Res.string.import_restart_reason_modules)
                ImportRestartReason.SETTINGS -> stringResource(Res.string.import_restart_reason_settings)
                ImportRestartReason.FONTS -> stringResource(Res.string.import_restart_reason_fonts)
            }
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = color,
            )
        }
    }
}

/**
 * CONFIRM gets the confirm buttons. DONE gets a restart button only when a restart is both
 * available and pending. Every other phase gets nothing; because each phase is listed, a new phase
 * must be added here.
 */
@Composable
private fun ImportActions(
    state: ImportState,
    onEvent: (ImportUiEvent) -> Unit,
) {
    when (state.phase) {
        ImportPhase.CONFIRM -> ImportConfirmActions(state = state, onEvent = onEvent)
        ImportPhase.DONE -> if (state.restartAvailable && state.restartPending) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dialogContentPadding()),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                PrimaryActionButton(
                    onClick = { onEvent(ImportUiEvent.RestartApp) },
                ) {
                    Text(stringResource(Res.string.import_restart_app))
                }
            }
        }

        // Idle and busy phases have no bottom actions; the idle select button lives in the body.
        ImportPhase.IDLE, ImportPhase.PICKING, ImportPhase.PREPARING, ImportPhase.APPLYING -> Unit
    }
}

/**
 * Chooses one body per phase; the three busy phases share the spinner body.
 */
@Composable
private fun ImportBody(
    state: ImportState,
    onEvent: (ImportUiEvent) -> Unit,
    groupedCandidates: List<ImportCandidateGroup>,
    taskDialogScaffold: ColumnScope,
) {
    when (state.phase) {
        ImportPhase.IDLE -> ImportIdleBody(state = state, onEvent = onEvent)

        ImportPhase.PICKING, ImportPhase.PREPARING, ImportPhase.APPLYING -> ImportBusyBody(
            progress = state.progress,
        )

        ImportPhase.CONFIRM -> {
            // With nothing supported, a notice is placed above the list, but the list is still
            // built so the detected groups remain visible.
            if (!state.hasSupported) {
                Text(
                    text = stringResource(Res.string.import_no_supported_files),
                    style = MaterialTheme.typography.bodyMedium,
                    color = interfaceStyleColors().foreground,
                    modifier = Modifier.padding(dialogListItemPadding()),
                )
            }
            // with() brings the scaffold's ColumnScope into scope so ImportConfirmBody's weight
            // applies to the scaffold column.
            with(taskDialogScaffold) {
                ImportConfirmBody(
                    sourceFileNames = state.sourceFileNames,
                    groupedCandidates = groupedCandidates,
                    selectedTargetPaths = state.selectedTargetPaths,
                    onEvent = onEvent,
                )
            }
        }

        ImportPhase.DONE -> ImportDoneBody(state = state, onEvent = onEvent)
    }
}

// Expands a collapsed kind or collapses an expanded one.
private fun toggleCollapsedKind(
    collapsedKinds: MutableState<Set<ImportKind>>,
    kind: ImportKind,
) {
    // The set is read once and replaced with a new set rather than changed in place, so the state
    // holder sees a new value and readers recompose.
    val kinds = collapsedKinds.value
    collapsedKinds.value = if (kind in kinds) kinds - kind else kinds + kind
}

/**
 * Wraps the source-file block for use inside a lazy item lambda.
 */
@Composable
private fun LazyItemScope.confirmSourceFilesItem(
    sourceFileNames: List<String>,
) {
    ImportConfirmSourceFiles(sourceFileNames = sourceFileNames)
}

/**
 * Renders a top-level group header (nested stays false) and wires its expand toggle and kind
 * selection toggle.
 */
@Composable
private fun LazyItemScope.confirmGroupItem(
    group: ImportCandidateGroup,
    expanded: Boolean,
    selectedTargetPaths: Set<String>,
    toggleExpanded: (ImportKind) -> Unit,
    onEvent: (ImportUiEvent) -> Unit,
) {
    ImportConfirmGroupHeader(
        group = group,
        expanded = expanded,
        selectedTargetPaths = selectedTargetPaths,
        onToggleExpanded = remember(toggleExpanded, group) { { toggleExpanded(group.kind) } },
        onToggleKind = remember(onEvent, group) {
            { onEvent(ImportUiEvent.ToggleKind(group.kind)) }
        },
    )
}

// Builds the confirm list: the source files (if any), then a header per kind followed,
// when expanded, by its candidates and its nested groups.
internal fun LazyListScope.importConfirmBodyContent(
    sourceFileNames: List<String>,
    groupedCandidates: List<ImportCandidateGroup>,
    selectedTargetPaths: Set<String>,
    onEvent: (ImportUiEvent) -> Unit,
    collapsedKinds: MutableState<Set<ImportKind>>,
    toggleExpanded: (ImportKind) -> Unit
) {
    // The source-file block gets a fixed key and appears only when there are names to show.
    if (sourceFileNames.isNotEmpty()) {
        item(key = "source-files") {
            confirmSourceFilesItem(sourceFileNames)
        }
    }
    groupedCandidates.forEach { group ->
        val isExpanded = group.kind !in collapsedKinds.value
        // Top-level headers use "header-<kind>", and nested ones "header-<parent>-<child>", so a
        // kind nested under a parent does not clash with the same kind at top level.
        item(key = "header-${group.kind.name}") {
            confirmGroupItem(group, isExpanded, selectedTargetPaths, toggleExpanded, onEvent)
        }
        // A collapsed group emits only its header; its items and nested groups are hidden,
        // whatever their own state.
        if (isExpanded) {
            importConfirmItems(group, selectedTargetPaths, onEvent, false)
            group.nestedGroups.forEach { child ->
                val childExpanded = child.kind !in collapsedKinds.value
                item(key = "header-${group.kind.name}-${child.kind.name}") {
                    // Built inline rather than through confirmGroupItem so that nested = true can
                    // be passed and the header is indented.
                    ImportConfirmGroupHeader(
                        group = child,
                        expanded = childExpanded,
                        selectedTargetPaths = selectedTargetPaths,
                        onToggleExpanded = remember(toggleExpanded, child) { { toggleExpanded(child.kind) } },
                        onToggleKind = remember(onEvent, child) { { onEvent(ImportUiEvent.ToggleKind(child.kind)) } },
                        nested = true
                    )
                }
                if (childExpanded) {
                    importConfirmItems(child, selectedTargetPaths, onEvent, true)
                }
            }
        }
    }
}

// Keys must be unique across the whole LazyColumn; the kind, index, display path and
// target path together keep them distinct.
internal fun importConfirmItemsKey(group: ImportCandidateGroup, index: Int, candidate: ImportCandidate): Any =
    "${group.kind.name}:$index:${candidate.displayRelativePath}:${candidate.targetPath}"

/**
 * Maps the group's selection state against the selected paths to a tri-state checkbox: all
 * selected shows On, some shows Indeterminate, none shows Off. A click only forwards onToggleKind.
 */
@Composable
internal fun ImportConfirmGroupHeaderContent(
    group: ImportCandidateGroup,
    selectedTargetPaths: Set<String>,
    onToggleKind: () -> Unit
) {
    TriStateCheckbox(
        state = when (group.selectionState(selectedTargetPaths)) {
            ImportGroupSelection.ALL -> ToggleableState.On
            ImportGroupSelection.PARTIAL -> ToggleableState.Indeterminate
            ImportGroupSelection.NONE -> ToggleableState.Off
        },
        onClick = onToggleKind
    )
}

/**
 * Same display-only checkbox as in ImportConfirmItemRow, but without the compact minimum-size
 * override.
 */
@Composable
private fun ImportConfirmItemRowCheckbox(
    checked: Boolean
) {
    // onCheckedChange is null: the checkbox only shows the state, the row handles toggling.
    Checkbox(
        checked = checked,
        onCheckedChange = null
    )
}
