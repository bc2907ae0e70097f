package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.button_first_notes
import ua.fenvovan.mp.shared.generated.resources.button_last_notes
import ua.fenvovan.mp.shared.generated.resources.button_next_notes
import ua.fenvovan.mp.shared.generated.resources.button_ok_notes
import ua.fenvovan.mp.shared.generated.resources.button_previous_notes
import ua.fenvovan.mp.shared.generated.resources.cancel_notes
import ua.fenvovan.mp.shared.generated.resources.notes_browser_create_folder
import ua.fenvovan.mp.shared.generated.resources.notes_browser_rename_title
import ua.fenvovan.mp.shared.generated.resources.title_notes_new

/**
 * Navigation buttons only emit events, and their enabled flags come from the state; no paging
 * logic runs here.
 */
@Composable
private fun NotesSelectBottomBar(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding())
            .padding(bottom = UiDimensions.spaceSm),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SquareIconButton(
            onClick = { onEvent(NotesSelectUiEvent.NavigateFirst) },
            icon = FenvoVanIcons.skipPrevious,
            contentDescription = stringResource(Res.string.button_first_notes),
            enabled = state.canFirst,
        )
        SquareIconButton(
            onClick = { onEvent(NotesSelectUiEvent.NavigatePrevious) },
            icon = FenvoVanIcons.chevronLeft,
            contentDescription = stringResource(Res.string.button_previous_notes),
            enabled = state.canPrevious,
        )
        SquareIconButton(
            onClick = { onEvent(NotesSelectUiEvent.NavigateNext) },
            icon = FenvoVanIcons.chevronRight,
            contentDescription = stringResource(Res.string.button_next_notes),
            enabled = state.canNext,
        )
        SquareIconButton(
            onClick = { onEvent(NotesSelectUiEvent.NavigateLast) },
            icon = FenvoVanIcons.skipNext,
            contentDescription = stringResource(Res.string.button_last_notes),
            enabled = state.canLast,
        )
        // The weighted spacer takes the leftover width, pushing the confirm button to the end of
        // the row.
        Spacer(modifier = Modifier.weight(1f))
        PrimaryActionButton(
            onClick = { onEvent(NotesSelectUiEvent.ConfirmOpen) },
            enabled = state.canOpen,
        ) {
            Text(text = stringResource(Res.string.button_ok_notes))
        }
    }
}

/** Dialog prompting for a new note name, a new folder name or a new name for an existing item. */
@Composable
private fun NotesSelectNamePromptDialog(
    prompt: NotesSelectNamePrompt,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    val title = when (prompt) {
        is NotesSelectNamePrompt.CreateNote -> stringResource(Res.string.title_notes_new)
        is NotesSelectNamePrompt.CreateFolder -> stringResource(Res.string.notes_browser_create_folder)
        is NotesSelectNamePrompt.Rename -> stringResource(Res.string.notes_browser_rename_title)
    }
    // On confirm, the input is trimmed and backslashes become '/', then split at the last slash
    // into a target directory and a base name. For example, "a\b/c" gives target "a/b" and base
    // "c". A slash at index 0 leaves the target empty, so "/c" and "c" both give target "" and
    // base "c". A trailing slash, as in "a/", yields an empty base.
    AppAlertDialog(
        onDismissRequest = { onEvent(NotesSelectUiEvent.DismissNamePrompt) },
        confirmButton = {
            TextButton(
                onClick = {
                    // Split the input into the target directory and the base name.
                    val full = prompt.input.trim().replace('\\', '/')
                    val slash = full.lastIndexOf('/')
                    val target = if (slash >= 1) full.substring(0, slash) else ""
                    val base = if (slash >= 0) full.substring(slash + 1) else full
                    when (prompt) {
                        is NotesSelectNamePrompt.CreateNote -> {
                            // formatIndex must be a valid index into formats, or this lookup
                            // throws.
                            val rawFormat = prompt.formats[prompt.formatIndex]
                            // A leading dot is added only when the base has no dot and the format
                            // lacks one. For example, base "notes" with "md" gives ".md", base
                            // "a.b" with "md" keeps "md", and ".md" is always kept as is.
                            val format = if (base.contains('.') || rawFormat.startsWith(".")) rawFormat else ".$rawFormat"
                            onEvent(NotesSelectUiEvent.CreateNote(base, target, format))
                        }
                        is NotesSelectNamePrompt.CreateFolder -> onEvent(NotesSelectUiEvent.CreateFolder(base, target))
                        is NotesSelectNamePrompt.Rename -> onEvent(NotesSelectUiEvent.Rename(prompt.node, base, target))
                    }
                },
                enabled = prompt.confirmEnabled,
            ) {
                Text(text = stringResource(Res.string.button_ok_notes))
            }
        },
        dismissButton = {
            TextButton(onClick = { onEvent(NotesSelectUiEvent.DismissNamePrompt) }) {
                Text(text = stringResource(Res.string.cancel_notes))
            }
        },
        title = { Text(text = title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
                // The input is shown untrimmed, with its original separators; trimming and slash
                // normalisation happen only on confirm.
                Text(
                    text = prompt.input,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(text = prompt.preview, style = MaterialTheme.typography.bodySmall)
                if (prompt is NotesSelectNamePrompt.CreateNote) {
                    Row(horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)) {
                        // Chips report their position, not the format text, so formats and
                        // formatIndex must stay aligned.
                        prompt.formats.forEachIndexed { index, format ->
                            FilterChip(
                                selected = index == prompt.formatIndex,
                                onClick = { onEvent(NotesSelectUiEvent.PromptFormatChange(index)) },
                                label = { Text(text = format) },
                            )
                        }
                    }
                }
            }
        },
    )
}
