package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_delete_confirm_many
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_delete_confirm_one

/**
 * Forwards the text unchanged on every edit, with no trimming or validation here; any checks
 * belong to whoever handles the event.
 */
private fun copyNameChanged(onEvent: (BookAbbreviationsUiEvent) -> Unit, it: String) {
    onEvent(BookAbbreviationsUiEvent.CopyNameChanged(it))
}

@Composable
private fun DeleteConfirmButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    // Clicking only sends ConfirmDelete; the handler of that event decides whether anything is
    // removed.
    DestructiveActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.ConfirmDelete) },
        content = { Text("Delete") },
    )
}

@Composable
private fun CancelDeleteButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.CancelDelete) },
        content = { Text("Cancel") },
    )
}

@Composable
private fun DeleteConfirmText(singleName: String?, pending: List<String>) {
    // A non-null singleName wins even when pending holds several names, so callers must pass null
    // to get the count form.
    val text = if (singleName != null) {
        stringResource(Res.string.book_abbreviations_delete_confirm_one, singleName)
    } else {
        // Only the size of pending is used, so an empty list still shows the many-form message
        // with a count of 0.
        stringResource(Res.string.book_abbreviations_delete_confirm_many, pending.size)
    }
    Text(text)
}

@Composable
private fun CopyFromModuleConfirmButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    PrimaryActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.ConfirmCopyFromModule) },
        content = { Text("Replace") },
    )
}

@Composable
private fun CopyFromModuleCancelButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.CancelCopyFromModule) },
        content = { Text("Cancel") },
    )
}

@Composable
private fun DiscardConfirmButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    DestructiveActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.ConfirmDiscard) },
        content = { Text("Discard") },
    )
}

@Composable
private fun DiscardCancelButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.CancelDiscard) },
        content = { Text("Cancel") },
    )
}

private fun abbreviationPromptChanged(onEvent: (BookAbbreviationsUiEvent) -> Unit, it: String) {
    onEvent(BookAbbreviationsUiEvent.AbbreviationPromptChanged(it))
}
