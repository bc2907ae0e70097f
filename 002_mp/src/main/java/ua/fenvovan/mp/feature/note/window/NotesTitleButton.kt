/*
 * Renders the notes window's title as a clickable label that opens a menu of note operations. The
 * menu's open state lives only inside this composable: a click on the label sets it, and
 * dismissing the menu or picking any entry clears it. The chosen operation goes out through the
 * callback as a NotesTitleMenuAction value. Whether a note is open decides which entries are shown
 * and which are enabled.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.actionmode.dropdownAnchorPosition
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.note_mi_create_note
import ua.fenvovan.mp.shared.generated.resources.note_mi_create_note_folder
import ua.fenvovan.mp.shared.generated.resources.note_mi_delete_node
import ua.fenvovan.mp.shared.generated.resources.note_mi_move_node
import ua.fenvovan.mp.shared.generated.resources.note_mi_open_note
import ua.fenvovan.mp.shared.generated.resources.note_mi_rename_note_or_folder
import ua.fenvovan.mp.shared.generated.resources.tip_current_notes_name_and_operations

/**
 * The lower bound keeps a short or empty title wide enough to hit; a one-letter title still takes
 * 72dp.
 */
private val NotesTitleButtonMinWidth = 72.dp

/**
 * The upper bound caps the label. Padding is applied inside this width, so the text gets at most
 * 160 − 2×4 = 152dp before it is ellipsized.
 */
private val NotesTitleButtonMaxWidth = 160.dp

/**
 * The vertical padding is small because the label fills the full height of the row it sits in.
 */
private val NotesTitleButtonPadding = PaddingValues(horizontal = 4.dp, vertical = 1.dp)

/**
 * A button labelled with [title] that, when clicked, opens a drop-down of note operations.
 *
 * The drop-down lists, in order:
 *  - **Open note** and **Create note** — always enabled;
 *  - **Create folder** — shown only when [hasOpenNote] is false;
 *  - **Rename note/folder**, **Move node**, **Delete node** — enabled only when [hasOpenNote] is true.
 *
 * [onAction] hands the chosen action to the host.
 *
 * @param title            the text shown on the button.
 * @param controlPanelPlacement which side the control panel sits on — anchors the menu under it.
 * @param hasOpenNote      whether a note is open.
 * @param onAction         requests a note operation.
 */
@Composable
fun NotesTitleButton(
    title: String,
    controlPanelPlacement: ControlPanelPlacement,
    hasOpenNote: Boolean,
    onAction: (NotesTitleMenuAction) -> Unit,
) {
    // The state is kept with remember across recompositions but is not saved, so the menu starts
    // closed whenever this composable enters the composition again. The host cannot open or close
    // the menu directly.
    var dropdownExpanded by remember { mutableStateOf(false) }

    // The window-control palette is read here so the title colour follows the same style as the
    // other window controls.
    val controlColors = windowControlStyleColors()

    // The outer Box holds both the tooltip-wrapped label and the menu as siblings. The menu is
    // therefore not inside the tooltip area.
    Box(modifier = Modifier.fillMaxHeight(), contentAlignment = Alignment.TopStart) {
        val buttonForeground: Color = controlColors.primaryActionForeground

        val tooltipText = stringResource(Res.string.tip_current_notes_name_and_operations)

        WindowControlTooltipBox(text = tooltipText) {
            // In the modifier chain, clip comes before the click handler and padding comes after
            // it. So the click area has the rounded shape and covers the padding too, not just the
            // text.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .widthIn(min = NotesTitleButtonMinWidth, max = NotesTitleButtonMaxWidth)
                    .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
                    .nonFocusableClickable { dropdownExpanded = true }
                    .padding(NotesTitleButtonPadding),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The title is limited to one line so a long note name cannot grow the label's
                // height. Any overflow is cut off with an ellipsis.
                Text(
                    title,
                    style = MaterialTheme.typography.labelLarge,
                    color = buttonForeground,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The anchor side comes from the control panel placement, so the menu opens toward the
        // panel's side of the window.
        InterfaceDropdownMenu(
            expanded = dropdownExpanded,
            onDismissRequest = { dropdownExpanded = false },
            anchorPosition = controlPanelPlacement.dropdownAnchorPosition(),
        ) {
            // Each entry closes the menu and then asks the host to run the matching action.
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.note_mi_open_note)) },
                onClick = {
                    dropdownExpanded = false
                    onAction(NotesTitleMenuAction.OPEN)
                },
            )
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.note_mi_create_note)) },
                onClick = {
                    dropdownExpanded = false
                    onAction(NotesTitleMenuAction.CREATE)
                },
            )
            // Create folder is left out entirely rather than shown disabled. With a note open the
            // menu has five entries; with none it has six, three of them disabled.
            if (!hasOpenNote) {
                InterfaceDropdownMenuItem(
                    text = { Text(stringResource(Res.string.note_mi_create_note_folder)) },
                    onClick = {
                        dropdownExpanded = false
                        onAction(NotesTitleMenuAction.CREATE_FOLDER)
                    },
                )
            }
            // Rename, move and delete stay visible but disabled without an open note. Their
            // onClick therefore only fires when hasOpenNote is true.
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.note_mi_rename_note_or_folder)) },
                onClick = {
                    dropdownExpanded = false
                    onAction(NotesTitleMenuAction.RENAME)
                },
                enabled = hasOpenNote,
            )
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.note_mi_move_node)) },
                onClick = {
                    dropdownExpanded = false
                    onAction(NotesTitleMenuAction.MOVE)
                },
                enabled = hasOpenNote,
            )
            // Delete is the last entry, away from the always-enabled open and create entries at
            // the top.
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.note_mi_delete_node)) },
                onClick = {
                    dropdownExpanded = false
                    onAction(NotesTitleMenuAction.DELETE)
                },
                enabled = hasOpenNote,
            )
        }
    }
}
