/*
 * Shows an import dialog with one collapsible section per import kind, where each section has a
 * source-path field and a preview of what that path would import. The UI only reads state from
 * ImportComponent and reports every user action as an ImportUiEvent through onEvent, so the
 * component owns all import logic. Which sections are collapsed is stored as enum names, so it
 * survives configuration changes and process recreation. When the component exposes a pending
 * confirmation, a modal panel appears over the frame; its OK and Cancel buttons send ConfirmImport
 * or CancelConfirmation, and it can also list the kinds that need a restart.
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

// Losing versions moved out of ImportScreen.kt: nothing calls them, and they are written
// against other versions of the types they use.

@Composable
private fun ImportConfirmBody(
    component: ImportComponent,
    onEvent: (ImportUiEvent) -> Unit,
) {
    // Kinds that are not offered in the chooser start collapsed.
    var collapsedKinds by rememberSaveable(
        saver = listSaver<MutableState<Set<ImportKind>>, String>(
            save = { it.value.map(ImportKind::name) },
            restore = { mutableStateOf(ImportKind.entries.filterTo(mutableSetOf()) { kind -> kind.name in it }) },
        ),
    ) { mutableStateOf<Set<ImportKind>>(ImportKind.entries.filterTo(mutableSetOf()) { !it.availableInChooser }) }

    // The list draws one section for every ImportKind entry and uses the kind itself as the
    // section key. Expanding or collapsing a section replaces the whole collapsedKinds set, which
    // makes the saver write a new list of names. For example, collapsing NOTE while SETTINGS is
    // already collapsed saves ["SETTINGS", "NOTE"]. On restore, any saved name that matches no
    // current entry is dropped.
    CollapsibleDialogSectionList(
        collapsed = collapsedKinds,
        onCollapsedChange = { collapsedKinds = it },
        sections = ImportKind.entries,
        sectionKey = { it },
        sectionTitle = { stringResource(it.label()) },
    ) { kind ->
        val state = when (kind) {
            // This `when` is an expression assigned to `state`, so it must cover every ImportKind.
            // Adding a new enum entry stops compilation until a branch here maps it to a component
            // field.
            ImportKind.MODULE -> component.module
            ImportKind.NOTE -> component.note
            ImportKind.SETTINGS -> component.settings
        }
        // The field and its preview are stacked in a Column, spaced by the shared dialog section
        // spacing, so every section has the same layout.
        Column(
            verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        ) {
            // Both callbacks carry the section's kind, so one event handler can tell which
            // section's path changed or which file picker to open. The field is disabled whenever
            // state.canInteract is false, so input in that section is blocked while the component
            // reports it cannot interact.
            ImportSourceField(
                state = state,
                enabled = state.canInteract,
                onFilePathChange = { onEvent(ImportUiEvent.FilePathChanged(kind, it)) },
                onBrowseFile = { onEvent(ImportUiEvent.BrowseFile(kind)) },
            )
            // The preview gets the same state object as the field above it, so it redraws as soon
            // as the component updates that kind's state after a path change.
            ImportPreview(state = state)
        }
    }
}

/**
 * Draws the import frame and, while the component holds a pending confirmation, a confirmation
 * panel on top of it. Closing the frame from its header sends RequestClose through onEvent, so the
 * component decides whether the dialog may close.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
fun ImportScreen(
    component: ImportComponent,
    onBack: () -> Unit,
    onEvent: (ImportUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The frame and its header use the same ImportExport icon as the confirmation panel below, so
    // the two dialogs look like one task.
    TaskDialogFrame(
        modifier = modifier,
        icon = Icons.Outlined.ImportExport,
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.import_dialog_title),
                onDismiss = { onEvent(ImportUiEvent.RequestClose) },
                closeLabel = stringResource(Res.string.import_dialog_close),
            )
        },
    ) {
        // The frame's whole body is the per-kind section list. It receives the same component and
        // onEvent that ImportScreen was given.
        ImportConfirmBody(component = component, onEvent = onEvent)
    }

    // The property is read once into a local. This lets the null check smart-cast it, and the
    // whole panel then uses the same confirmation object.
    val confirmation = component.confirmation
    // The panel is in composition only while confirmation is non-null. When the component sets it
    // back to null, the panel goes away without any separate hide call.
    if (confirmation != null) {
        // Tapping outside the panel or pressing back sends CancelConfirmation, the same event as
        // the Cancel button. Dismissing the panel therefore never starts the import.
        TaskDialogPanel(
            icon = Icons.Outlined.ImportExport,
            title = stringResource(confirmation.title),
            message = stringResource(confirmation.message),
            primaryActionText = stringResource(Res.string.ok),
            onPrimaryAction = { onEvent(ImportUiEvent.ConfirmImport) },
            secondaryActionText = stringResource(Res.string.cancel),
            onSecondaryAction = { onEvent(ImportUiEvent.CancelConfirmation) },
            onDismissRequest = { onEvent(ImportUiEvent.CancelConfirmation) },
            maxWidth = null,
            body = {
                if (confirmation.restartKinds.isNotEmpty()) {
                    // Restart reasons are added only when restartKinds is non-empty. With an empty
                    // list, the panel shows just its title, message and buttons.
                    ImportRestartReasons(
                        kinds = confirmation.restartKinds,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            footer = null,
        )
    }
}

// Losing list content of ColumnScope.ImportConfirmBody (the build calls importConfirmBodyContent):
/*
            item(key = "sourceFiles") {
                ImportSourceFilesHeader(sourceFileNames = sourceFileNames)
            }
            groupedCandidates.forEach { group ->
                val isExpanded = group.kind !in collapsedKinds.value
                item(key = group.kind) {
                    ImportCandidateGroupHeader(
                        group = group,
                        selectedTargetPaths = selectedTargetPaths,
                        isExpanded = isExpanded,
                        onToggleExpanded = { toggleExpanded(group.kind) },
                        onEvent = onEvent,
                    )
                }
                // Collapsed groups add only their header, so their rows are not composed.
                if (isExpanded) {
                    importConfirmItems(group, selectedTargetPaths, onEvent, nested = true)
                }
            }
        }
*/
