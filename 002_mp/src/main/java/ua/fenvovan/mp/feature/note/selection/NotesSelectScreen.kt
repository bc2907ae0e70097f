/*
 * Draws a notes selection dialog: a list of folders and notes beside a text preview, split by a
 * draggable divider. It also has navigation and open buttons, and modal dialogs for naming,
 * deleting and moving. The composables keep almost no state of their own. They read a
 * NotesSelectUiState and report user actions as NotesSelectUiEvent values through onEvent, so the
 * state holder decides what changes. The split share comes in as state.listAreaPercentage;
 * NotesSelectBody clamps it for layout and turns divider drags back into ListAreaPercentageChanged
 * events, committing when a drag ends. Each dialog is shown while its state field is set, and back
 * closes them in a fixed order before leaving selection mode or dismissing.
 */
package ua.fenvovan.mp.feature.note.selection

import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.shared.generated.resources.action_delete
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_name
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
 * Composes the scaffold first, then each optional dialog behind its own nullable or empty state
 * field. A dialog goes away only when the state holder clears that field in response to the
 * matching dismiss or confirm event. hostSize is passed straight through to TaskDialogScaffold.
 */
@Composable
fun NotesSelectScreen(
    state: NotesSelectUiState,
    hostSize: IntSize,
    onEvent: (NotesSelectUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // Used here only for the move conflict message text.
    val colors = interfaceStyleColors()
    val bodyPadding = dialogListBodyPadding()
    // Back closes the topmost open dialog first, then leaves selection mode, then dismisses the screen.
    val handleBack = remember(state, onEvent, onDismiss) {
        {
            // The remember keys include state, so this lambda is rebuilt on every state change and
            // tests current fields. Branch order decides what one press does: with both moveDialog
            // and deleteConfirm set, back closes only the move dialog, and a second press closes
            // the delete confirmation.
            when {
                state.moveDialog != null -> onEvent(NotesSelectUiEvent.DismissMoveDialog)
                state.deleteConfirm != null -> onEvent(NotesSelectUiEvent.DismissDeleteConfirm)
                state.namePrompt != null -> onEvent(NotesSelectUiEvent.DismissNamePrompt)
                state.selectionMode -> onEvent(NotesSelectUiEvent.ExitSelection)
                else -> onDismiss()
            }
        }
    }

    // The header slot stacks the screen header above the filter bar; the content slot holds the
    // body and then the bottom bar.
    TaskDialogScaffold(
        hostSize,
        handleBack,
        contentPadding = bodyPadding,
        header = {
            notesSelectScreenHeader(state, onDismiss, onEvent)
            notesSelectScreenFilterBar(state, onEvent)
        },
    ) {
        // Weight 1f gives the body all the height left after the bottom bar takes its natural
        // size, so the bar stays pinned at the bottom.
        Column(modifier = Modifier.weight(1f)) {
            notesSelectBodyContent(state, onEvent)
        }
        notesSelectScreenBottomBar(state, onEvent)
    }

    // Shown for any of the three prompt kinds; the dialog itself picks the title and confirm label
    // from the subtype.
    state.namePrompt?.let { prompt ->
        NotesSelectNamePromptDialog(prompt = prompt, onEvent = onEvent)
    }
    state.deleteConfirm?.let { confirm ->
        NotesSelectDeleteConfirmDialog(confirm = confirm, onEvent = onEvent)
    }
    // The format argument is the number of items being moved, so the title can show the count. The
    // callbacks below are remembered per onEvent, so they keep the same identity across
    // recompositions while onEvent is unchanged.
    state.moveDialog?.let { moveDlg ->
        val moveTitle = stringResource(Res.string.notes_select_move_title, moveDlg.itemCount)
        val moveNameChanged = remember(onEvent) { { v: String -> onEvent(NotesSelectUiEvent.MoveFilterChanged(v)) } }
        val moveFolderChanged = remember(onEvent) { { v: String -> onEvent(NotesSelectUiEvent.MoveFolderClicked(v)) } }
        val moveNavigateUp = remember(onEvent) { { onEvent(NotesSelectUiEvent.MoveNavigateUp) } }
        val moveConfirm = remember(onEvent) { { onEvent(NotesSelectUiEvent.ConfirmMove) } }
        val moveCancel = remember(onEvent) { { onEvent(NotesSelectUiEvent.DismissMoveDialog) } }
        NotesMoveToFolderDialog(
            dialog = moveDlg,
            title = moveTitle,
            onFilterChanged = moveNameChanged,
            onFolderClicked = moveFolderChanged,
            onNavigateUp = moveNavigateUp,
            onConfirm = moveConfirm,
            onDismiss = moveCancel,
        )
    }

    // Shown while any conflicting paths remain; both outside dismissal and the confirm button
    // report DismissMoveConflict, and emptying the list is left to the state holder.
    if (state.moveConflictPaths.isNotEmpty()) {
        val dismissConflict = remember(onEvent) { { onEvent(NotesSelectUiEvent.DismissMoveConflict) } }
        AppAlertDialog(
            onDismissRequest = dismissConflict,
            confirmButton = { moveConflictDismissButton(onEvent) },
            title = { NotesSelectMoveConflictTitle() },
            text = { moveConflictMessage(state, colors) },
        )
    }
}

/**
 * Fills the space it is given and delegates to the overload that takes a modifier, passing
 * fillMaxSize so that overload's own BoxWithConstraints sees the full size.
 */
@Composable
internal fun NotesSelectBody(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        NotesSelectBody(state, onEvent, Modifier.fillMaxSize())
    }
}

private const val DIVIDER_RESET_VISIBLE_MS = 2_000L

/**
 * The list state is remembered here, so the scroll position lasts only while this composable stays
 * in composition; switching orientation composes it in a different branch and starts a new state.
 */
@Composable
private fun NotesSelectList(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    val listState = rememberLazyListState()
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            // Rows are keyed by entry, so a row's scroll position and composition follow its entry
            // when the list changes.
            addNotesSelectItems(state, colors, onEvent)
        }
        // Scroll bar drawn over the list, sharing its scroll state
        LazyListScrollBar(listState)
    }
}

/**
 * Shows an optional bold path label and, below it, the preview text in the remaining space.
 */
@Composable
private fun NotesSelectPreview(
    state: NotesSelectUiState,
) {
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = dialogHorizontalPadding())
            .padding(vertical = UiDimensions.spaceSm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When the label is empty, both it and its spacer are skipped, so the preview text starts
        // at the top edge.
        if (state.previewPathLabel.isNotEmpty()) {
            Text(
                text = state.previewPathLabel,
                color = colors.foreground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(UiDimensions.spaceSm))
        }
        // fillMaxSize with its own verticalScroll lets long preview text scroll inside the area
        // left below the label.
        Text(
            text = state.previewText,
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The drag divider together with its reset button, laid out in a column when landscape
 * or in a row otherwise.
 */
@Composable
private fun NotesSelectDivider(
    landscape: Boolean,
    listAreaPercentage: Float,
    containerSizePx: Float,
    onPercentageChanged: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onReset: () -> Unit
) {
    // showReset is local to the divider. A drag start hides the reset button, a drag end shows it,
    // and tapping it hides it and calls onReset.
    val colors = interfaceStyleColors()
    var showReset by remember { mutableStateOf(false) }
    // The drag handler reads the current percentage through this state.
    val listAreaPercentageState = rememberUpdatedState(listAreaPercentage)
    // Hides the reset button again two seconds after it was shown.
    LaunchedEffect(showReset) {
        // The effect restarts each time showReset changes. Setting it false during the delay
        // cancels the pending hide, and a new drag ending sets it true again, which starts a fresh
        // two-second wait.
        if (showReset) {
            delay(2000)
            showReset = false
        }
    }
    // Fades in and out over 350 ms; a tap hides it at once, before onReset runs.
    val resetButton: @Composable () -> Unit = {
        AnimatedVisibility(
            visible = showReset,
            enter = fadeIn(tween(350)),
            exit = fadeOut(tween(350))
        ) {
            IconButton(onClick = {
                showReset = false
                onReset()
            }) { Icon(Icons.Default.Refresh, null, tint = MaterialTheme.colorScheme.onSurface) }
        }
    }
    // The bar is NotesSelectDividerThickness thick across the drag axis. In landscape it is a
    // vertical bar one icon button tall; otherwise it is a full-width horizontal strip.
    val dragHandle: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .then(
                    if (landscape) Modifier.height(UiDimensions.iconButtonSize).width(NotesSelectDividerThickness)
                    else Modifier.height(NotesSelectDividerThickness).fillMaxWidth()
                )
                .draggable(
                    orientation = if (landscape) Orientation.Horizontal else Orientation.Vertical,
                    state = rememberDraggableState { delta ->
                        val deltaPct = if (landscape) delta / containerSizePx * 100f
                        else -delta / containerSizePx * 100f
                        // Converts the drag from pixels to percentage points of the container:
                        // with containerSizePx 800, a delta of 40 gives 5. In the row layout the
                        // sign flips, so dragging down lowers the preview share it is given.
                        // containerSizePx must be non-zero. The sum is passed on unclamped, so
                        // keeping it in range is up to onPercentageChanged.
                        onPercentageChanged(listAreaPercentageState.value + deltaPct)
                    },
                    onDragStarted = { showReset = false },
                    onDragStopped = {
                        onDragEnd()
                        showReset = true
                    }
                )
                .background(colors.separator, RectangleShape)
        )
    }
    // Landscape uses a column one icon button wide, with the reset button centred above the
    // handle. Otherwise a row one icon button tall pushes both to the end, with the reset button
    // left of the handle.
    if (landscape) {
        Column(
            modifier = Modifier.fillMaxHeight().width(UiDimensions.iconButtonSize),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            resetButton()
            dragHandle()
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().height(UiDimensions.iconButtonSize),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            resetButton()
            dragHandle()
        }
    }
}

/**
 * Four navigation buttons, each enabled by its own state flag, then a weighted spacer that pushes
 * the OK button to the right edge; OK sends ConfirmOpen and is enabled by canOpen.
 */
@Composable
internal fun NotesSelectBottomBar(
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
            imageVector = FenvoVanIcons.skipPrevious,
            contentDescription = stringResource(Res.string.button_first_notes),
            enabled = state.canFirst,
        )
        SquareIconButton(
            onClick = { onEvent(NotesSelectUiEvent.NavigatePrevious) },
            imageVector = FenvoVanIcons.chevronLeft,
            contentDescription = stringResource(Res.string.button_previous_notes),
            enabled = state.canPrevious,
        )
        SquareIconButton(
            onClick = { onEvent(NotesSelectUiEvent.NavigateNext) },
            imageVector = FenvoVanIcons.chevronRight,
            contentDescription = stringResource(Res.string.button_next_notes),
            enabled = state.canNext,
        )
        SquareIconButton(
            onClick = { onEvent(NotesSelectUiEvent.NavigateLast) },
            imageVector = FenvoVanIcons.skipNext,
            contentDescription = stringResource(Res.string.button_last_notes),
            enabled = state.canLast,
        )
        // Takes all free width, so the navigation buttons stay packed at the start whatever the
        // row width.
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
/** Dialog prompting for a new note name, a new folder name or a new name for an existing item. */
@Composable
private fun NotesSelectNamePromptDialog(
    prompt: NotesSelectNamePrompt,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // The when has no else branch, so a new prompt subtype does not compile until it gets a title
    // here and a label in NamePromptConfirmButton.
    val title = when (prompt) {
        is NotesSelectNamePrompt.CreateNote -> stringResource(Res.string.title_notes_new)
        is NotesSelectNamePrompt.CreateFolder -> stringResource(Res.string.notes_browser_create_folder)
        is NotesSelectNamePrompt.Rename -> stringResource(Res.string.notes_browser_rename_title)
    }
    // A dismissal from outside the dialog sends the same DismissNamePrompt event as the cancel
    // button.
    AppAlertDialog(
        onDismissRequest = { onEvent(NotesSelectUiEvent.DismissNamePrompt) },
        confirmButton = { NamePromptConfirmButton(prompt, onEvent) },
        dismissButton = { NamePromptDismissButton(onEvent) },
        title = { NamePromptTitle(title) },
        text = { NamePromptTextField(prompt, onEvent) },
    )
}

@Composable
private fun NotesSelectDeleteConfirmDialog(
    confirm: NotesSelectDeleteConfirm,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // The entry is named only when there is exactly one, so single() cannot throw here. Any other
    // count uses the count string: three entries give the many-form message with 3, and an empty
    // list gives it with 0.
    val message = if (confirm.entries.size == 1) {
        when (val entry = confirm.entries.single()) {
            is FolderOrNoteEntry.Folder ->
                stringResource(Res.string.notes_browser_delete_folder_confirm, entry.name)
            is FolderOrNoteEntry.NoteEntry ->
                stringResource(Res.string.notes_browser_delete_note_confirm, entry.name)
        }
    } else {
        stringResource(Res.string.notes_select_delete_confirm_many, confirm.entries.size)
    }

    // Remembered per onEvent, so the dialog gets the same dismiss callback across recompositions.
    val dismiss = remember(onEvent) { { onEvent(NotesSelectUiEvent.DismissDeleteConfirm) } }
    AppAlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { DeleteConfirmButton(onEvent) },
        dismissButton = { DeleteDismissButton(onEvent) },
        text = { DeleteConfirmMessage(message) },
    )
}

/**
 * Receives a ready-made title and callbacks and only places the content inside StandardDialog. An
 * outside dismissal and the Cancel button both call the same onDismiss.
 */
@Composable
fun NotesMoveToFolderDialog(
    dialog: NotesSelectMoveDialogState,
    title: String,
    onFilterChanged: (String) -> Unit,
    onFolderClicked: (String) -> Unit,
    onNavigateUp: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    StandardDialog(
        onDismissRequest = onDismiss,
        content = { NotesMoveToFolderDialogContent(title, dialog, onFilterChanged, onNavigateUp, onFolderClicked, colors, onDismiss, onConfirm) },
    )
}

/** Template items of the notes selection overflow menu. */
@Composable
internal fun ColumnScope.NotesSelectTemplateMenuItems(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // The checkable item shows whether the current note is the template. Toggling it is enabled
    // only when canOpen is true, and showing the template depends on canShowTemplate.
    val useAsTemplate = state.isCurrentTemplate

    InterfaceDropdownCheckableMenuItem(
        text = { Text(stringResource(Res.string.action_use_as_template)) },
        checked = useAsTemplate,
        onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.ToggleUseAsTemplate) } },
        enabled = state.canOpen,
    )
    InterfaceDropdownMenuItem(
        text = { Text(stringResource(Res.string.action_show_template)) },
        onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.ShowTemplate) } },
        enabled = state.canShowTemplate,
    )
}

/**
 * Chooses the split direction from the container size. In landscape the list sits left of the
 * preview, otherwise above it, with the divider between them.
 */
@Composable
internal fun NotesSelectBody(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        // isLandscapeLayout receives the raw dp values of the constraints, not pixels.
        val landscape = isLandscapeLayout(maxWidth.value, maxHeight.value)
        val density = LocalDensity.current
        // Pixel sizes are handed to the divider, which divides drag deltas by them to get
        // percentage points.
        val containerWidthPx = with(density) { maxWidth.toPx() }
        val containerHeightPx = with(density) { maxHeight.toPx() }
        // Share of the split given to the list, kept between 15% and 80%
        val listFraction = (state.listAreaPercentage / 100f).coerceIn(0.15f, 0.8f)
        // Both branches split by weights listFraction and 1 - listFraction. listAreaPercentage 90
        // gives the list 0.8 and the preview 0.2; 10 gives the list 0.15. The divider keeps its
        // own fixed size, and the weights share what is left.
        if (landscape) {
            Row(modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.weight(listFraction).fillMaxHeight()) {
                    NotesSelectList(state, onEvent)
                }
                // In landscape the divider works directly in list percentage against the container
                // width, so dragging right raises the list share.
                NotesSelectDivider(
                    true,
                    state.listAreaPercentage,
                    containerWidthPx,
                    remember(onEvent) {
                        { percentage: Float -> NotesSelectBodyListPercentageChanged(onEvent, percentage) }
                    },
                    remember(onEvent) { { onEvent(NotesSelectUiEvent.CommitListAreaPercentage) } },
                    remember(onEvent) { { onEvent(NotesSelectUiEvent.ResetListAreaPercentage) } },
                )
                Box(modifier = Modifier.weight(1f - listFraction).fillMaxHeight()) {
                    NotesSelectPreview(state)
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.weight(listFraction).fillMaxWidth()) {
                    NotesSelectList(state, onEvent)
                }
                // In portrait the divider works in preview percentage, and its callback converts
                // back. With the list at 60 the divider gets 40; a 40 px drag down on an 800 px
                // height gives 35, which is sent as list 65, so dragging down grows the list.
                NotesSelectDivider(
                    false,
                    100f - state.listAreaPercentage,
                    containerHeightPx,
                    remember(onEvent) {
                        { percentage: Float -> NotesSelectBodyPreviewPercentageChanged(onEvent, percentage) }
                    },
                    remember(onEvent) { { onEvent(NotesSelectUiEvent.CommitListAreaPercentage) } },
                    remember(onEvent) { { onEvent(NotesSelectUiEvent.ResetListAreaPercentage) } },
                )
                Box(modifier = Modifier.weight(1f - listFraction).fillMaxWidth()) {
                    NotesSelectPreview(state)
                }
            }
        }
    }
}

/**
 * Landscape path: the divider's value is already a list percentage and is sent unchanged.
 */
private fun NotesSelectBodyListPercentageChanged(
    onEvent: (NotesSelectUiEvent) -> Unit,
    percentage: Float,
) {
    onEvent(NotesSelectUiEvent.ListAreaPercentageChanged(percentage))
}

/**
 * Portrait path: turns the preview share back into the list share, so 35 becomes 65.
 */
private fun NotesSelectBodyPreviewPercentageChanged(
    onEvent: (NotesSelectUiEvent) -> Unit,
    percentage: Float,
) {
    onEvent(NotesSelectUiEvent.ListAreaPercentageChanged(100f - percentage))
}

// Stable list key: folders by relative path, notes by normalized path plus their HTML flag.
private fun notesSelectItemKey(index: Int, item: NotesSelectListItem): Any = when (val entry = item.entry) {
    is FolderOrNoteEntry.Folder -> "folder:${entry.relativePath}"
    is FolderOrNoteEntry.NoteEntry -> "note:${entry.path.normalizedRelativePath}:${entry.path.isHtml}"
}

/**
 * Rows are emitted by count, with keys read from state.items by index. LazyColumn requires every
 * key to be unique, and the isHtml part of a note key keeps two notes with the same normalized
 * path apart.
 */
private fun LazyListScope.addNotesSelectItems(
    state: NotesSelectUiState,
    colors: ua.fenvovan.mp.common.ui.style.InterfaceStyleColors,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    items(
        count = state.items.size,
        key = { index -> notesSelectItemKey(index, state.items[index]) },
    ) { index ->
        val item = state.items[index]
        NotesSelectListRow(
            item = item,
            state = state,
            colors = colors,
            onEvent = onEvent,
        )
    }
}

/**
 * Both create prompts are labelled create and Rename is labelled rename; the button stays disabled
 * while prompt.canConfirm is false.
 */
@Composable
private fun NamePromptConfirmButton(
    prompt: NotesSelectNamePrompt,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    PrimaryActionButton(
        onClick = { onEvent(NotesSelectUiEvent.ConfirmNamePrompt) },
        enabled = prompt.canConfirm,
    ) {
        Text(
            when (prompt) {
                is NotesSelectNamePrompt.CreateNote,
                is NotesSelectNamePrompt.CreateFolder,
                -> stringResource(Res.string.button_create)
                is NotesSelectNamePrompt.Rename -> stringResource(Res.string.notes_browser_rename)
            },
        )
    }
}

@Composable
private fun NamePromptDismissButton(onEvent: (NotesSelectUiEvent) -> Unit) {
    // Cancels through the same DismissNamePrompt event as back and outside dismissal.
    SecondaryActionButton(
        onClick = { onEvent(NotesSelectUiEvent.DismissNamePrompt) },
    ) { Text(cancelNamePromptLabel()) }
}

@Composable
private fun NamePromptTitle(title: String) {
    StandardDialogTitle(title, Modifier, false)
}

@Composable
private fun NamePromptTextField(
    prompt: NotesSelectNamePrompt,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // The field has no text of its own: it shows prompt.draftName and reports each edit as
    // NameDraftChanged. Typed text appears only once the state holder writes it back into the
    // prompt.
    InterfaceOutlinedTextField(
        value = prompt.draftName,
        onValueChange = { onEvent(NotesSelectUiEvent.NameDraftChanged(it)) },
        label = { Text(namePromptFieldLabel()) },
        singleLine = true,
    )
}

@Composable
private fun DeleteConfirmButton(onEvent: (NotesSelectUiEvent) -> Unit) {
    // Sends ConfirmDeleteSelected with no entries attached, so the state holder acts on what it
    // already holds.
    DestructiveActionButton(onClick = { onEvent(NotesSelectUiEvent.ConfirmDeleteSelected) }) {
        Text(deleteButtonLabel())
    }
}

@Composable
private fun DeleteDismissButton(onEvent: (NotesSelectUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(NotesSelectUiEvent.DismissDeleteConfirm) },
    ) { Text(cancelDeleteLabel()) }
}

@Composable
private fun DeleteConfirmMessage(message: String) = Text(message)

// Callback that ignores the new value.
private fun noOpBooleanCallback(value: Boolean) = Unit

/**
 * Lays out the title, a browser bar limited to the filter and navigate-up controls, a fixed-height
 * folder list and the Cancel and Move buttons.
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
        StandardDialogTitle(text = title)
        // The selection toggle and the extra controls of the browser bar are not used in this dialog.
        NotesFolderBrowserBar(
            filterText = dialog.filterText,
            countLabel = dialog.countLabel,
            folderPathLabel = dialog.folderPathLabel,
            showNested = false,
            canNavigateUp = dialog.canNavigateUp,
            onFilterTextChanged = onFilterChanged,
            onShowNestedChanged = {},
            onNavigateUp = onNavigateUp,
            showNestedToggle = false
        )
        Spacer(modifier = Modifier.height(UiDimensions.spaceMd))
        val listState = rememberLazyListState()
        // The fixed 280 dp height keeps the dialog size steady; long folder lists scroll inside it
        // with their own scroll bar.
        Box(modifier = Modifier.fillMaxWidth().height(280.dp)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState
            ) {
                // Rows are keyed by relative path, and a tap reports that path. Which folder
                // counts as selected is decided by the state holder through
                // selectedFolderRelativePath.
                items(dialog.folders, key = { it.relativePath }) { folder ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onFolderClicked(folder.relativePath) }
                            .padding(vertical = UiDimensions.spaceSm)
                    ) {
                        Icon(
                            imageVector = FenvoVanIcons.folder,
                            contentDescription = null,
                            tint = colors.foreground
                        )
                        Spacer(modifier = Modifier.width(UiDimensions.spaceSm))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(folder.name)
                        }
                    }
                }
            }
            LazyListScrollBar(
                state = listState
            )
        }
        Spacer(modifier = Modifier.height(UiDimensions.spaceLg))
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
            // Move needs a selected folder and no load in progress; before either holds, only
            // Cancel can act.
            PrimaryActionButton(
                onClick = onConfirm,
                enabled = dialog.selectedFolderRelativePath != null && !dialog.isLoading
            ) {
                Text(stringResource(Res.string.notes_select_action_move))
            }
        }
    }
}

// Thickness of the list/preview divider's drag bar.
private val NotesSelectDividerThickness = 4.dp

// One list row: folder or note icon and the name with filter matches highlighted; a tap selects
// or opens, a long press starts selection.
@Composable
private fun NotesSelectListRow(
    item: NotesSelectListItem,
    state: NotesSelectUiState,
    colors: InterfaceStyleColors,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // The events carry the item's position in state.items, found by equality with the rendered
    // item.
    val index = state.items.indexOf(item)
    // Selection highlighting applies only in selection mode, so selected paths kept in state show
    // nothing outside that mode.
    val isSelected = state.selectionMode && item.entry.relativePath in state.selectedRelativePaths
    // Only notes can be marked current, and only by text colour. Folders always use the normal
    // foreground.
    val isCurrentNote = item.entry is FolderOrNoteEntry.NoteEntry && item.entry.relativePath == state.currentNoteRelativePath
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isSelected) Modifier.background(colors.selectionBackground) else Modifier)
            .nonFocusableCombinedClickable(
                onLongClick = { onEvent(NotesSelectUiEvent.ItemLongPressed(index)) },
                onClick = { onEvent(NotesSelectUiEvent.ItemClicked(index)) },
            )
            .padding(dialogListItemPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Folders get the folder icon; notes get the HTML or plain notes icon depending on their
        // path's isHtml flag.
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
        // Names are cut to one line with an ellipsis, and parts matching the current filter text
        // are highlighted.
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

/**
 * The conflict dialog reuses the move action string as its title.
 */
@Composable
private fun NotesSelectMoveConflictTitle() {
    StandardDialogTitle(stringResource(Res.string.notes_select_action_move), Modifier, false)
}

// Labels of the name prompt and delete confirmation buttons.
@Composable
private fun cancelNamePromptLabel(): String = stringResource(Res.string.common_action_cancel)

/**
 * The name field is labelled with the annotations_collection_name string.
 */
@Composable
private fun namePromptFieldLabel(): String = stringResource(Res.string.annotations_collection_name)

@Composable
private fun deleteButtonLabel(): String = stringResource(Res.string.action_delete)

@Composable
private fun cancelDeleteLabel(): String = stringResource(Res.string.common_action_cancel)
