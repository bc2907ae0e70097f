package ua.fenvovan.mp.feature.readingplan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader

@Composable
private fun readingPlansScreenContent(
    state: ReadingPlansState,
    title: String,
    onEvent: (ReadingPlansUiEvent) -> Unit,
    nested: Boolean,
    onDismiss: () -> Unit,
) {
    // Branch order matters: an open editor wins over nesting, so the confirm/cancel header
    // replaces the back header even in a nested dialog. Only an un-nested screen without an editor
    // gets the plain title header.
    when {
        // Cancel sends the same NavigateBack as the back arrow. Save is disabled while the editor
        // is saving, so a second EditorSave cannot be sent.
        state.editor != null -> TaskDialogConfirmCancelHeader(
            title = title,
            onSave = remember(onEvent) { { onEvent(ReadingPlansUiEvent.EditorSave) } },
            onCancel = remember(onEvent) { { onEvent(ReadingPlansUiEvent.NavigateBack) } },
            isSaveEnabled = !state.editor.isSaving,
        )

        nested -> TaskDialogBackHeader(
            title = title,
            onBack = remember(onEvent) { { onEvent(ReadingPlansUiEvent.NavigateBack) } },
        ) {
            // At most one overflow menu is shown: the browse menu needs a null schedule
            // abbreviation and the schedule menu needs one, so both can share
            // browseOverflowExpanded.
            if (state.direction == ReadingPlansDirection.BROWSE &&
                state.scheduleAbbreviation == null
            ) {
                // Overflow menu of the browse screen: download more plans.
                BrowseOverflowMenu(
                    expanded = state.browseOverflowExpanded,
                    onExpandedChange = remember(onEvent) {
                        { value: Boolean ->
                            onEvent(ReadingPlansUiEvent.BrowseOverflowExpandedChanged(value))
                        }
                    },
                    onDownloadMore = remember(onEvent) {
                        { onEvent(ReadingPlansUiEvent.DownloadMorePlans) }
                    },
                )
            }
            // Overflow menu of a schedule: edit (custom plans only) and delete.
            state.scheduleAbbreviation?.let { abbreviation ->
                ScheduleOverflowMenu(
                    expanded = state.browseOverflowExpanded,
                    onExpandedChange = remember(onEvent) {
                        { value: Boolean ->
                            onEvent(ReadingPlansUiEvent.BrowseOverflowExpandedChanged(value))
                        }
                    },
                    showEdit = state.scheduleIsCustom,
                    onEdit = remember(onEvent, abbreviation) {
                        { onEvent(ReadingPlansUiEvent.EditCustomPlan(abbreviation)) }
                    },
                    onDelete = remember(onEvent, abbreviation) {
                        { onEvent(ReadingPlansUiEvent.RequestDeletePlan(abbreviation)) }
                    },
                )
            }
            TaskDialogCloseIconButton(onClick = onDismiss)
        }

        else -> TaskDialogTitleHeader(title = title, onDismiss = onDismiss)
    }
}
