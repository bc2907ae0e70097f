package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.importpath.ImportKind
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.import_no_supported_files
import ua.fenvovan.mp.shared.generated.resources.import_restart_app

@Composable
private fun ImportActions(
    state: ImportState,
    onEvent: (ImportUiEvent) -> Unit,
) {
    when (state.phase) {
        ImportPhase.CONFIRM -> ImportConfirmActions(state = state, onEvent = onEvent)
        // The restart button needs both flags; if either is false, DONE shows no action row.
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

        // These phases show no actions, so the dialog has no button row while idle or busy.
        ImportPhase.IDLE, ImportPhase.PICKING, ImportPhase.PREPARING, ImportPhase.APPLYING -> Unit
    }
}

@Composable
private fun ImportBody(
    state: ImportState,
    onEvent: (ImportUiEvent) -> Unit,
    groupedCandidates: List<ImportCandidateGroup>,
    taskDialogScaffold: ColumnScope,
) {
    when (state.phase) {
        ImportPhase.IDLE -> ImportIdleBody(state = state, onEvent = onEvent)

        // All three busy phases share one body, which shows only the progress value.
        ImportPhase.PICKING, ImportPhase.PREPARING, ImportPhase.APPLYING -> ImportBusyBody(
            progress = state.progress,
        )

        ImportPhase.CONFIRM -> {
            // The message goes above the confirm body, which is still shown when nothing is
            // supported.
            if (!state.hasSupported) {
                Text(
                    text = stringResource(Res.string.import_no_supported_files),
                    style = MaterialTheme.typography.bodyMedium,
                    color = interfaceStyleColors().foreground,
                    modifier = Modifier.padding(dialogListItemPadding()),
                )
            }
            ImportConfirmBody(
                taskDialogScaffold = taskDialogScaffold,
                sourceFileNames = state.sourceFileNames,
                groupedCandidates = groupedCandidates,
                selectedTargetPaths = state.selectedTargetPaths,
                onEvent = onEvent,
            )
        }

        ImportPhase.DONE -> ImportDoneBody(state = state, onEvent = onEvent)
    }
}

// Expands a collapsed kind or collapses an expanded one.
private fun toggleCollapsedKind(
    collapsedKinds: MutableState<Set<ImportKind>>,
    kind: ImportKind,
) {
    val kinds = collapsedKinds.value
    // A new set is assigned, not mutated, so the state change is seen. For example, {A, B}
    // toggling A gives {B}, and toggling A again gives {A, B}.
    collapsedKinds.value = if (kind in kinds) kinds - kind else kinds + kind
}

@Composable
private fun LazyItemScope.confirmSourceFilesItem(
    sourceFileNames: List<String>,
) {
    ImportConfirmSourceFiles(sourceFileNames = sourceFileNames)
}

@Composable
private fun LazyItemScope.confirmGroupItem(
    group: ImportCandidateGroup,
    expanded: Boolean,
    selectedTargetPaths: Set<String>,
    toggleExpanded: (ImportKind) -> Unit,
    onEvent: (ImportUiEvent) -> Unit,
) {
    // The click lambdas are remembered, keyed on their captured values, so the header gets the
    // same instances across recompositions and new ones only when the callback or group changes.
    ImportConfirmGroupHeader(
        group = group,
        expanded = expanded,
        selectedTargetPaths = selectedTargetPaths,
        toggleExpanded = remember(toggleExpanded, group) { { toggleExpanded(group.kind) } },
        toggleKind = remember(onEvent, group) {
            { onEvent(ImportUiEvent.ToggleKind(group.kind)) }
        },
    )
}
