/*
 * Shows a dialog where the user types a Bible position as text and confirms it. The screen holds
 * no state of its own. It draws the entry text and the go button's enabled flag from the given
 * state, and turns each edit and each go press into an event for the caller. Both the dialog's
 * dismiss request and the header's close button call onDismiss.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_entry_dialog_title
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_close_cd

@Composable
fun BiblePositionEntryScreen(
    state: BiblePositionSelectionState,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    StandardDialog(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth()) {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.bible_position_entry_dialog_title),
                onDismiss = onDismiss,
                closeContentDescription = stringResource(Res.string.bible_position_selection_close_cd),
            )
            EntryPositionContent(
                modifier = Modifier.fillMaxWidth(),
                entryText = state.entryText,
                onEntryTextChanged = { text ->
                    onEvent(BiblePositionSelectionUiEvent.EntryTextChanged(text))
                },
                goEnabled = state.entryGoEnabled,
                onGo = { onEvent(BiblePositionSelectionUiEvent.ValidateAndApplyEntry) },
            )
        }
    }
}
