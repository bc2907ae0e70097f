/*
 * Renders one row of the notes selection list as a lazy-list item lambda. It reads the item at the
 * given index and derives the selection and current-note flags from the shared UI state. It then
 * draws an icon and a single-line name with search matches highlighted. Clicks and long presses go
 * back only as index-based events through onEvent, so this items list must match the indices the
 * event handler resolves.
 */
package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry

private class NotesSelectListItemContent(
    private val items: List<NotesSelectListItem>,
    private val state: NotesSelectUiState,
    private val colors: InterfaceStyleColors,
    private val onEvent: (NotesSelectUiEvent) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The selection background shows only while selection mode is on, so selected paths left
        // over outside that mode leave the row unhighlighted.
        val isSelected = state.selectionMode && item.entry.relativePath in state.selectedRelativePaths
        // Folders never count as the current note, even when their relative path matches.
        val isCurrentNote = item.entry is FolderOrNoteEntry.NoteEntry && item.entry.relativePath == state.currentNoteRelativePath
        val rowModifier = Modifier
            .fillMaxWidth()
            .then(if (isSelected) Modifier.background(colors.selectionBackground) else Modifier)
            .nonFocusableCombinedClickable(
                onLongClick = remember(onEvent, index) { { onEvent(NotesSelectUiEvent.ItemLongPressed(index)) } },
                onClick = remember(onEvent, index) { { onEvent(NotesSelectUiEvent.ItemClicked(index)) } },
            )
            .padding(dialogListItemPadding())
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Notes whose path is HTML get a separate icon from other notes, and folders always
            // get the folder icon.
            val icon = when (val entry = item.entry) {
                is FolderOrNoteEntry.Folder -> FenvoVanIcons.folder
                is FolderOrNoteEntry.NoteEntry -> if (entry.path.isHtml) FenvoVanIcons.html else FenvoVanIcons.notes
            }
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(UiDimensions.smallIconSize),
                tint = colors.foreground,
            )
            Text(
                text = item.displayName.withHighlightedSearchMatches(state.filterText),
                modifier = Modifier.weight(1f),
                color = if (isCurrentNote) colors.selectionForeground else colors.foreground,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
