/*
 * Compose dialogs and a button row for managing named sets of verse-sharing settings. The name
 * dialog keeps the typed text in local state, trims it and checks it with
 * VersesSharingSetOperations.isNameUnique on every recomposition, so the confirm button follows
 * each keystroke. Only the trimmed name is passed to onConfirm. The delete dialog only confirms or
 * dismisses. The row reports taps as VersesSharingSetMenuAction values, and
 * versesSharingSetMenuActionLabel maps each value to a string resource.
 */
package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSetOperations
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_set_delete
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_set_delete_message
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_set_duplicate
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_set_edit

@Composable
fun VersesSharingSetNameDialog(
    title: String,
    initialName: String = "",
    message: String? = null,
    confirmLabel: String,
    preferences: VersesSharingPreferences,
    excludingSetId: String? = null,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The state is keyed on initialName, so if the caller passes a different initial name, the
    // field resets to it and any typed edits are dropped.
    var name by remember(initialName) { mutableStateOf(initialName) }
    val trimmedName = name.trim()
    // The check takes the trimmed text, so typing "  Morning " tests "Morning". It compares
    // against the stored preferences, the default set names and the given excludingSetId. It runs
    // again on each recomposition, and the confirm button stays disabled while it returns false.
    val isValid = VersesSharingSetOperations.isNameUnique(
        preferences = preferences,
        name = trimmedName,
        defaultNames = versesSharingDefaultSetNames(),
        excludingSetId = excludingSetId,
    )

    // Both the Cancel button and a dismiss request from outside the buttons call onDismiss. The
    // confirm lambda is rebuilt on each recomposition, so it always sends the current trimmed
    // text.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(
                onClick = { onConfirm(trimmedName) },
                enabled = isValid,
            ) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(localizedCommonString(LocalizedCommonString.CANCEL))
            }
        },
        title = { StandardDialogTitle(text = title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The message is optional; when it is null, the dialog body shows only the name
                // field.
                if (message != null) {
                    Text(message)
                }
                InterfaceOutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(localizedCommonString(LocalizedCommonString.NAME)) },
                    singleLine = true,
                    // An existing name is preselected so it can be replaced by typing
                    selectAllOnFocus = initialName.isNotEmpty(),
                )
            }
        },
    )
}

@Composable
fun VersesSharingSetDeleteDialog(
    setName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike the name dialog, this dialog has no title; the set name is formatted into the message
    // resource.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Text(stringResource(Res.string.verses_sharing_set_delete_message, setName))
        },
        confirmButton = {
            DestructiveActionButton(onClick = onConfirm) {
                Text(localizedCommonString(LocalizedCommonString.DELETE))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(localizedCommonString(LocalizedCommonString.CANCEL))
            }
        },
    )
}

/**
 * The when has no else branch, so it compiles only while these three cases cover every action;
 * adding an action requires a label here.
 */
fun versesSharingSetMenuActionLabel(action: VersesSharingSetMenuAction): StringResource = when (action) {
    VersesSharingSetMenuAction.EDIT -> Res.string.verses_sharing_set_edit
    VersesSharingSetMenuAction.DUPLICATE -> Res.string.verses_sharing_set_duplicate
    VersesSharingSetMenuAction.DELETE -> Res.string.verses_sharing_set_delete
}

@Composable
fun VersesSharingSetRowActions(
    canModify: Boolean,
    canDuplicate: Boolean,
    onActionSelected: (VersesSharingSetMenuAction) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Edit is shown in every case, while canDuplicate controls the Duplicate button and
        // canModify controls the Delete button.
        TextButton(onClick = { onActionSelected(VersesSharingSetMenuAction.EDIT) }) {
            Text(localizedCommonString(LocalizedCommonString.EDIT))
        }
        if (canDuplicate) {
            TextButton(onClick = { onActionSelected(VersesSharingSetMenuAction.DUPLICATE) }) {
                // The Duplicate label comes from the set-specific resource, while Edit and Delete
                // use the shared common strings.
                Text(stringResource(Res.string.verses_sharing_set_duplicate))
            }
        }
        if (canModify) {
            TextButton(onClick = { onActionSelected(VersesSharingSetMenuAction.DELETE) }) {
                Text(localizedCommonString(LocalizedCommonString.DELETE))
            }
        }
    }
}
