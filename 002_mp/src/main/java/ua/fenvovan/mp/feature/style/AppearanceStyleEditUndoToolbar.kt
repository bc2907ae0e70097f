/*
 * Renders the undo, redo and history controls of the appearance style editor into a toolbar row.
 * The buttons read canUndo, canRedo and undoHistoryLabels from the supplied edit state and forward
 * taps to the caller's callbacks. The only state the component holds itself is whether the history
 * menu is open. Picking a history entry closes that menu and then passes the entry's list position
 * to onUndoToHistoryIndex, which decides what the index means.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceMenuChrome
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_history_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_redo_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_undo_cd

/**
 * The RowScope receiver means this must be called inside a Row, where the buttons become siblings
 * of the row's other children.
 */
@Composable
internal fun RowScope.AppearanceStyleEditUndoActions(
    editState: AppearanceStyleEditState,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onUndoToHistoryIndex: (Int) -> Unit
) {
    // Kept with remember, so the open flag survives recomposition but not recreation of the
    // composable.
    var historyExpanded by remember { mutableStateOf(false) }
    val undoColors = interfaceStyleColors()
    // The tint follows the same canUndo flag as enabled, so a disabled button also looks muted.
    SquareIconButton(
        onClick = onUndo,
        imageVector = FenvoVanIcons.undo,
        contentDescription = stringResource(Res.string.appearance_style_edit_undo_cd),
        enabled = editState.canUndo,
        tint = if (editState.canUndo) undoColors.foreground else undoColors.ancillaryText
    )
    SquareIconButton(
        onClick = onRedo,
        imageVector = FenvoVanIcons.redo,
        contentDescription = stringResource(Res.string.appearance_style_edit_redo_cd),
        enabled = editState.canRedo,
        tint = if (editState.canRedo) undoColors.foreground else undoColors.ancillaryText
    )
    // The Box gives the dropdown the history button as its anchor.
    Box(contentAlignment = Alignment.TopStart) {
        // Unlike the undo and redo buttons, no enabled value is passed here; only the tint
        // reflects canUndo.
        SquareIconButton(
            onClick = { historyExpanded = true },
            imageVector = FenvoVanIcons.history,
            contentDescription = stringResource(Res.string.appearance_style_edit_history_cd),
            tint = if (editState.canUndo) undoColors.foreground else undoColors.ancillaryText
        )
        InterfaceDropdownMenu(
            expanded = historyExpanded,
            onDismissRequest = { historyExpanded = false },
            chrome = InterfaceMenuChrome.INTERFACE_PANEL
        ) {
            if (editState.undoHistoryLabels.isEmpty()) {
                // Placeholder entry shown when there is no undo history
                InterfaceDropdownMenuItem(
                    onClick = { historyExpanded = false },
                    text = { Text("") },
                    enabled = false,
                    chrome = InterfaceMenuChrome.INTERFACE_PANEL
                )
            } else {
                // The index is the position in undoHistoryLabels, so choosing the third label
                // calls onUndoToHistoryIndex(2) once the menu is closed.
                editState.undoHistoryLabels.forEachIndexed { index, label ->
                    InterfaceDropdownMenuItem(
                        onClick = {
                            historyExpanded = false
                            onUndoToHistoryIndex(index)
                        },
                        text = { Text(label) },
                        chrome = InterfaceMenuChrome.INTERFACE_PANEL
                    )
                }
            }
        }
    }
}
