package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ImportExport
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.CollapsibleDialogSectionList
import ua.fenvovan.mp.common.ui.dialog.TaskDialogFrame
import ua.fenvovan.mp.common.ui.dialog.TaskDialogPanel
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.importpath.ImportKind
import ua.fenvovan.mp.domain.importpath.ImportRestartReason
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cancel
import ua.fenvovan.mp.shared.generated.resources.import_dialog_close
import ua.fenvovan.mp.shared.generated.resources.import_dialog_title
import ua.fenvovan.mp.shared.generated.resources.import_restart_reason_fonts
import ua.fenvovan.mp.shared.generated.resources.import_restart_reason_modules
import ua.fenvovan.mp.shared.generated.resources.import_restart_reason_settings
import ua.fenvovan.mp.shared.generated.resources.ok

@Composable
private fun ImportRestartReasons(kinds: Set<ImportKind>, color: Color) {
    // Kinds without a restart reason are dropped, and kinds sharing a reason produce one line, in
    // the set's iteration order.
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
 * The collapsed set is saved as enum names, and on restore any name that no longer matches an
 * entry is dropped.
 */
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

    // Every kind always gets a section, even when collapsed, so the chooser's availability only
    // affects the initial collapse.
    CollapsibleDialogSectionList(
        collapsed = collapsedKinds,
        onCollapsedChange = { collapsedKinds = it },
        sections = ImportKind.entries,
        sectionKey = { it },
        sectionTitle = { stringResource(it.label()) },
    ) { kind ->
        val state = when (kind) {
            // This is exhaustive over ImportKind, so adding a kind requires a matching state on
            // the component.
            ImportKind.MODULE -> component.module
            ImportKind.NOTE -> component.note
            ImportKind.SETTINGS -> component.settings
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        ) {
            // Input is disabled while the kind's state reports it cannot interact.
            ImportSourceField(
                state = state,
                enabled = state.canInteract,
                onFilePathChange = { onEvent(ImportUiEvent.FilePathChanged(kind, it)) },
                onBrowseFile = { onEvent(ImportUiEvent.BrowseFile(kind)) },
            )
            ImportPreview(state = state)
        }
    }
}

@Composable
@Suppress("UNUSED_PARAMETER")
fun ImportScreen(
    component: ImportComponent,
    onBack: () -> Unit,
    onEvent: (ImportUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Closing from the header goes through RequestClose rather than onBack, so the event handler
    // decides whether closing is allowed.
    TaskDialogFrame(
        modifier = modifier,
        icon = Icons.Outlined.ImportExport,
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.import_dialog_title),
                onClose = { onEvent(ImportUiEvent.RequestClose) },
                closeLabel = stringResource(Res.string.import_dialog_close),
            )
        },
    ) {
        ImportConfirmBody(component = component, onEvent = onEvent)
    }

    // Read once into a local so the null check smart-casts and the whole panel uses one snapshot.
    val confirmation = component.confirmation
    if (confirmation != null) {
        // Dismissing the panel is treated the same as pressing cancel.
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
                    // This can still render an empty column when none of the kinds carries a
                    // restart reason.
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
