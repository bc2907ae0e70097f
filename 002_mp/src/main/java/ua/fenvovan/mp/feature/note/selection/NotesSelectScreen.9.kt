package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fenvovan_mp_shared.generated.resources.Res
import fenvovan_mp_shared.generated.resources.common_action_cancel
import fenvovan_mp_shared.generated.resources.notes_select_action_move
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding

/**
 * Stateless content for the move-to-folder dialog. All changes go back to the caller through the
 * callbacks.
 */
@Composable
private fun NotesMoveToFolderDialogContent(
    title: String,
    dialog: NotesSelectMoveDialogState,
    onFilterChanged: (String) -> Unit,
    onNavigateUp: () -> Unit,
    onFolderClicked: (String) -> Unit,
    colors: InterfaceStyleColors,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dialogContentPadding())
    ) {
        StandardDialogTitle(title = title)
        // The selection toggle and the extra controls of the browser bar are not used in this dialog.
        NotesFolderBrowserBar(
            query = dialog.filterText,
            countLabel = dialog.countLabel,
            pathLabel = dialog.folderPathLabel,
            allSelected = false,
            canNavigateUp = dialog.canNavigateUp,
            onQueryChanged = onFilterChanged,
            onAllSelectedChanged = {},
            onNavigateUp = onNavigateUp,
            showSelectAll = false,
            showSortButton = false,
            showCreateFolderButton = false
        )
        Spacer(modifier = Modifier.height(UiDimensions.spaceMd))
        val listState = rememberLazyListState()
        // The fixed height gives the LazyColumn a bounded height inside the outer Column, which it
        // needs in order to scroll.
        Box(modifier = Modifier.fillMaxWidth().height(280.dp)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState
            ) {
                // Folder paths serve as item keys and must be unique within the list, because
                // Compose throws on duplicate keys. Keying by path also keeps row identity stable
                // when filtering changes the list.
                items(dialog.folders, key = { it.path }) { folder ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onFolderClicked(folder.path) }
                            .padding(vertical = UiDimensions.spaceSm)
                    ) {
                        // The icon is decorative, since the folder name text follows it.
                        Icon(
                            imageVector = Icons.Outlined.Folder,
                            contentDescription = null,
                            tint = colors.accentGold
                        )
                        Spacer(modifier = Modifier.width(UiDimensions.spaceSm))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(folder.name)
                            Text(
                                text = folder.noteCount.toString(),
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.mutedText
                            )
                        }
                    }
                }
            }
            // The scrollbar shares listState so it follows the list's position. It is declared
            // after the LazyColumn, so it is drawn on top of it.
            LazyListScrollBar(
                listState = listState
            )
        }
        Spacer(modifier = Modifier.height(UiDimensions.spaceLg))
        // Cancel and Move sit at the end of the row, with Move last.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm, Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            SecondaryActionButton(
                onClick = onDismiss
            ) {
                Text(stringResource(Res.string.common_action_cancel))
            }
            // Move stays disabled until a target folder is chosen and while loading, so onConfirm
            // only fires with a selected path and no load in progress.
            PrimaryActionButton(
                onClick = onConfirm,
                enabled = dialog.selectedFolderRelativePath != null && !dialog.isLoading
            ) {
                Text(stringResource(Res.string.notes_select_action_move))
            }
        }
    }
}
