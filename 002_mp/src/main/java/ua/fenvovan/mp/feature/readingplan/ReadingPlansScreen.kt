package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogOpeningPlaceholder
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_back
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.bookmarks_action_delete
import ua.fenvovan.mp.shared.generated.resources.reading_plans_action_apply
import ua.fenvovan.mp.shared.generated.resources.reading_plans_action_deactivate
import ua.fenvovan.mp.shared.generated.resources.reading_plans_action_overwrite
import ua.fenvovan.mp.shared.generated.resources.reading_plans_create_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_deactivate_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_delete_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_edit_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_mark_until_today_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_overwrite_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_start_date_clear_progress_body
import ua.fenvovan.mp.shared.generated.resources.reading_plans_start_date_clear_progress_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_today_screen_title

// Builds the reading plans dialog: its title, body padding and content, and the
// confirmation dialogs it can overlay.
@Composable
fun ReadingPlansScreen(
    hostSize: IntSize,
    state: ReadingPlansState,
    profilePrefs: ProfilePrefs,
    onEvent: (ReadingPlansUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // While a schedule restore is pending, only the placeholder is shown. The early return also
    // keeps every confirmation dialog below from composing until the restore clears.
    if (state.scheduleRestorePending) {
        TaskDialogOpeningPlaceholder(
            hostSize = hostSize,
            title = stringResource(Res.string.reading_plans_title),
            onClose = onDismiss,
        )
        return
    }
    // A back arrow is offered whenever a direction or the editor is showing.
    val nested = state.direction != null || state.editor != null
    // Branch order matters. The editor title wins over everything. An open schedule
    // (scheduleAbbreviation set) falls back to the generic title even inside a direction. TODAY
    // uses its own screen title rather than the direction's getTitleResource().
    val screenTitle = when {
        state.editor != null ->
            if (state.editor.isEditing) {
                stringResource(Res.string.reading_plans_editor_edit_title)
            } else {
                stringResource(Res.string.reading_plans_create_title)
            }
        state.scheduleAbbreviation != null -> stringResource(Res.string.reading_plans_title)
        state.direction == ReadingPlansDirection.TODAY -> stringResource(Res.string.reading_plans_today_screen_title)
        state.direction != null -> stringResource(state.direction.getTitleResource())
        else -> stringResource(Res.string.reading_plans_title)
    }

    // Editor, CREATE and SETTINGS always get content padding. Any other direction gets it only
    // when no schedule is open and it is not BROWSE or TODAY. The list padding covers no
    // direction, an open schedule, BROWSE and TODAY.
    val bodyPadding = when {
        state.editor != null ||
            state.direction == ReadingPlansDirection.CREATE ||
            state.direction == ReadingPlansDirection.SETTINGS ->
            dialogContentPadding()
        state.direction != null &&
            state.scheduleAbbreviation == null &&
            state.direction != ReadingPlansDirection.BROWSE &&
            state.direction != ReadingPlansDirection.TODAY ->
            dialogContentPadding()
        else -> dialogListBodyPadding()
    }

    TaskDialogScaffold(
        hostSize = hostSize,
        onClose = if (state.editor != null) {
            remember(onEvent) { { onEvent(ReadingPlansUiEvent.NavigateBack) } }
        } else {
            onDismiss
        },
        bodyPadding = bodyPadding,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (nested) {
                    IconButton(onClick = { onEvent(ReadingPlansUiEvent.NavigateBack) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.action_back))
                    }
                }
                Text(text = screenTitle, modifier = Modifier.weight(1f))
                // The close icon always dismisses the whole dialog, even from the editor or a
                // nested direction. Only the back arrow and the scaffold's own close handle
                // navigation.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(Res.string.action_cancel))
                }
            }
        },
    ) {
        // The editor takes precedence over a direction. With neither set, the body stays empty.
        when {
            state.editor != null -> ReadingPlanEditorContent(
                editor = state.editor,
                onEvent = onEvent,
            )
            state.direction != null -> ReadingPlansDirectionContent(
                state = state,
                profilePrefs = profilePrefs,
                onEvent = onEvent,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }

    // Each confirmation is driven only by its own state field and is composed after the scaffold,
    // so it draws over it.
    state.confirmDeactivateAbbreviation?.let {
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(ReadingPlansUiEvent.DismissDeactivateConfirm) }
            },
            confirmButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.ConfirmDeactivate) }) {
                    Text(stringResource(Res.string.reading_plans_action_deactivate))
                }
            },
            dismissButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.DismissDeactivateConfirm) }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.reading_plans_deactivate_confirm))
            },
        )
    }
    if (state.confirmClearProgressForStartDate) {
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(ReadingPlansUiEvent.DismissClearProgressForStartDate) }
            },
            confirmButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.ConfirmClearProgressForStartDate) }) {
                    Text(stringResource(Res.string.reading_plans_start_date_clear_progress_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.DismissClearProgressForStartDate) }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.reading_plans_start_date_clear_progress_body))
            },
        )
    }
    // Outside dismissal, Cancel and Apply all send the same event. Only the confirmed flag tells
    // them apart.
    if (state.confirmMarkUntilToday) {
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(ReadingPlansUiEvent.ConfirmMarkUntilToday(confirmed = false)) }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onEvent(ReadingPlansUiEvent.ConfirmMarkUntilToday(confirmed = true))
                    },
                ) {
                    Text(stringResource(Res.string.reading_plans_action_apply))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        onEvent(ReadingPlansUiEvent.ConfirmMarkUntilToday(confirmed = false))
                    },
                ) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.reading_plans_mark_until_today_confirm))
            },
        )
    }
    // A blank description (empty or whitespace only) falls back to the abbreviation. For example,
    // description "" with abbreviation "X1" names the plan "X1".
    state.confirmDeleteAbbreviation?.let { abbreviation ->
        val planName = state.scheduleDescription.ifBlank { abbreviation }
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(ReadingPlansUiEvent.DismissDeletePlan) }
            },
            confirmButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.ConfirmDeletePlan) }) {
                    Text(stringResource(Res.string.bookmarks_action_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.DismissDeletePlan) }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.reading_plans_delete_confirm, planName))
            },
        )
    }
    // The overwrite message names the plan by its abbreviation, not by its description.
    state.confirmOverwriteAbbreviation?.let { abbreviation ->
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(ReadingPlansUiEvent.DismissOverwriteCustomPlan) }
            },
            confirmButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.ConfirmOverwriteCustomPlan) }) {
                    Text(stringResource(Res.string.reading_plans_action_overwrite))
                }
            },
            dismissButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.DismissOverwriteCustomPlan) }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.reading_plans_overwrite_confirm, abbreviation))
            },
        )
    }
    // This dialog is always called. It reads state itself to decide whether anything is shown.
    ReadingPlansTodayAlignConfirmDialog(
        state = state,
        onEvent = onEvent,
    )
}
