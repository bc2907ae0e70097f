/*
 * Renders the note selection screen and the dialogs and controls around it, with every user action
 * sent upward as a NotesSelectUiEvent. Data flows one way: a NotesSelectUiState comes in and
 * decides which overlays are composed, and the callbacks only dispatch events. The screen places a
 * top bar and a weighted body in a centered, width-capped column. The divider reset button and
 * drag handle share one MutableState<Boolean> flag, which controls whether the reset is shown and
 * enabled. The name prompt splits free-text input into a target directory and a base name before
 * dispatching.
 */
package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.notes_select_move_title
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.RectangleShape
import kotlinx.coroutines.delay
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.shared.generated.resources.button_first_notes
import ua.fenvovan.mp.shared.generated.resources.button_last_notes
import ua.fenvovan.mp.shared.generated.resources.button_next_notes
import ua.fenvovan.mp.shared.generated.resources.button_ok_notes
import ua.fenvovan.mp.shared.generated.resources.button_previous_notes
import ua.fenvovan.mp.shared.generated.resources.cancel_notes
import ua.fenvovan.mp.shared.generated.resources.notes_browser_create_folder
import ua.fenvovan.mp.shared.generated.resources.notes_browser_rename_title
import ua.fenvovan.mp.shared.generated.resources.title_notes_new
import androidx.compose.foundation.layout.ColumnScope
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.shared.generated.resources.action_show_template
import ua.fenvovan.mp.shared.generated.resources.action_use_as_template
import ua.fenvovan.mp.shared.generated.resources.notes_browser_delete_folder_confirm
import ua.fenvovan.mp.shared.generated.resources.notes_browser_delete_note_confirm
import ua.fenvovan.mp.shared.generated.resources.notes_select_delete_confirm_many
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.platform.LocalDensity
import ua.fenvovan.mp.common.ui.layout.isLandscapeLayout
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import ua.fenvovan.mp.shared.generated.resources.notes_select_divider_drag_cd
import ua.fenvovan.mp.shared.generated.resources.notes_select_divider_reset_cd
import androidx.compose.foundation.lazy.itemsIndexed
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.button_create
import ua.fenvovan.mp.shared.generated.resources.notes_browser_rename
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.shared.generated.resources.common_action_cancel
import ua.fenvovan.mp.shared.generated.resources.notes_select_action_move
import ua.fenvovan.mp.common.ui.style.dialogContentPadding

/**
 * Back presses are handled in a fixed order: they are ignored while navigation is in progress, the
 * first press reveals a hidden top bar, and only a press with the bar already visible emits
 * CancelRequested.
 */
internal fun handleNotesSelectBack(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    if (state.navigationInProgress) return
    // A hidden top bar is restored before any cancel flow starts, so a back press on the hidden
    // bar never leaves selection.
    if (!state.topBarVisible) {
        onEvent(NotesSelectUiEvent.SetTopBarVisible(true))
    } else {
        onEvent(NotesSelectUiEvent.CancelRequested)
    }
}

/**
 * Overlays are composed ahead of the layout and only while their state flags are set, so they
 * close when the state clears the flag.
 */
@Composable
fun NotesSelectScreen(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
    onBack: () -> Unit,
) {
    if (state.cancelConfirmationVisible) {
        CancelSelectConfirmationDialog(
            onConfirm = { onEvent(NotesSelectUiEvent.CancelConfirmed) },
            onDismiss = { onEvent(NotesSelectUiEvent.CancelDismissed) },
        )
    }
    if (state.modulesMenuVisible) {
        val modules = rememberInstalledModulesWithContext(state.navigationModuleMode)
        // expanded is always true because visibility is driven by modulesMenuVisible. onSelect
        // hides the menu first and then forwards the chosen module, so the menu is closed before
        // the selection is handled.
        ModulesPopupMenu(
            modules = modules,
            expanded = true,
            onDismiss = { onEvent(NotesSelectUiEvent.HideModulesMenu) },
            onSelect = {
                onEvent(NotesSelectUiEvent.HideModulesMenu)
                onEvent(NotesSelectUiEvent.ModuleMenuItemSelected(it))
            },
        )
    }
    // BoxWithConstraints exposes maxWidth, which responsiveContentMaxWidth turns into a width cap.
    // systemBarsPadding keeps the content clear of the system bars.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .systemBarsPadding(),
    ) {
        // widthIn(max) followed by fillMaxSize lets the column fill narrow screens, while on wide
        // screens it stays capped and centered.
        Column(
            modifier =
                Modifier
                    .widthIn(max = responsiveContentMaxWidth(maxWidth))
                    .fillMaxSize()
                    .align(Alignment.Center),
        ) {
            NotesSelectTopBar(
                visible = state.topBarVisible,
                libraryTitle = state.libraryTitle,
                markerMode = state.markerMode,
                markerBookName = state.markerBookName,
                markerFirstChapter = state.markerFirstChapter,
                selectedCount = state.selectedCount,
                onEvent = onEvent,
                onBack = onBack,
            )
            // weight(1f) gives the body whatever height the top bar leaves, so the top bar keeps
            // its natural height.
            NotesSelectBody(
                state = state,
                onEvent = onEvent,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}

/**
 * Shows the create-note, create-folder or rename prompt, with the title chosen by the prompt
 * subtype. Confirm is enabled only when prompt.confirmEnabled is true.
 */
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
                            val rawFormat = prompt.formats[prompt.formatIndex]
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
                // The raw input is echoed in the primary color, and the preview beneath it comes
                // from the prompt state rather than being computed here.
                Text(
                    text = prompt.input,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(text = prompt.preview, style = MaterialTheme.typography.bodySmall)
                // Format chips appear only when creating a note, because folders and renames take
                // no format.
                if (prompt is NotesSelectNamePrompt.CreateNote) {
                    Row(horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)) {
                        // Exactly one chip shows as selected, the one whose index equals
                        // formatIndex. Tapping a chip only dispatches PromptFormatChange, and the
                        // highlight moves when the new state comes back.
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

/**
 * The reset button stays composed at full size. It is drawn with alpha 0 and disabled while
 * hidden, so showing or hiding it never shifts the neighbouring layout.
 */
@Composable
private fun NotesSelectDividerResetButton(
    showReset: MutableState<Boolean>,
    onReset: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(UiDimensions.iconButtonSize)
            .alpha(if (isResetVisible(showReset)) 1f else 0f),
        contentAlignment = Alignment.Center,
    ) {
        // The click lambda is remembered per onReset. It reads the shared flag at click time, so a
        // click that arrives after the flag cleared does nothing. After resetting, it clears the
        // flag, which hides and disables the button again.
        val onResetClick = remember(onReset) {
            {
                if (isResetVisible(showReset)) {
                    onReset()
                    setResetVisible(showReset, false)
                }
            }
        }
        // enabled mirrors the alpha check, so an invisible button cannot be tapped.
        SquareIconButton(
            imageVector = FenvoVanIcons.restore,
            contentDescription = stringResource(Res.string.notes_select_divider_reset_cd),
            enabled = isResetVisible(showReset),
            onClick = onResetClick,
        )
    }
}

/**
 * The drag handle's gesture handler is built by notesSelectDividerDragHandler from the current
 * percentage state, orientation, container size, callbacks and the shared reset flag.
 */
@Composable
private fun NotesSelectDividerDragHandle(
    landscape: Boolean,
    containerSizePx: Float,
    listAreaPercentageState: State<Float>,
    onPercentageChanged: (Float) -> Unit,
    onDragEnd: () -> Unit,
    showReset: MutableState<Boolean>,
    colors: ua.fenvovan.mp.common.ui.style.InterfaceStyleColors,
) {
    // The handler is remembered on its inputs and is also passed as a pointerInput key alongside
    // landscape and containerSizePx. A change to any of these restarts the gesture detection with
    // a fresh handler, so an old container size is not kept. showReset is not a key, so a new flag
    // instance alone does not rebuild the handler.
    val modifier = Modifier
        .size(UiDimensions.iconButtonSize)
        .pointerInput(
            landscape,
            containerSizePx,
            remember(
                listAreaPercentageState,
                containerSizePx,
                onPercentageChanged,
                landscape,
                onDragEnd,
            ) {
                notesSelectDividerDragHandler(
                    listAreaPercentageState = listAreaPercentageState,
                    landscape = landscape,
                    showReset = showReset,
                    onDragEnd = onDragEnd,
                    containerSizePx = containerSizePx,
                    onPercentageChanged = onPercentageChanged,
                )
            },
        )

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // The icon is sized smaller than the handle's square, so the touch target stays at
        // iconButtonSize.
        Icon(
            imageVector = FenvoVanIcons.dragHandle,
            contentDescription = stringResource(Res.string.notes_select_divider_drag_cd),
            modifier = Modifier.size(UiDimensions.smallIconSize),
            tint = colors.foreground,
        )
    }
}

/**
 * Lists the move dialog's folders, keyed by their relative paths.
 */
private fun LazyListScope.notesMoveToFolderItems(
    dialog: NotesSelectMoveDialogState,
    onFolderClicked: (FolderOrNoteEntry.Folder) -> Unit,
    colors: InterfaceStyleColors,
) {
    val folders = dialog.folders
    // The key is relativePath, so each folder path must be unique within the list, because lazy
    // list keys may not repeat. Stable keys also keep item state attached to the right folder when
    // the list changes.
    itemsIndexed(
        items = folders,
        key = { _, folder: FolderOrNoteEntry.Folder -> folder.relativePath },
        itemContent = notesMoveFolderItem(folders, onFolderClicked, dialog, colors),
    )
}

/**
 * Reads the shared reset flag. Reading it inside composition subscribes the caller, so the alpha
 * and enabled values recompose when it changes.
 */
private fun isResetVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the shared reset flag, and every reader, including both divider controls, recomposes with
 * the new value.
 */
private fun setResetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
