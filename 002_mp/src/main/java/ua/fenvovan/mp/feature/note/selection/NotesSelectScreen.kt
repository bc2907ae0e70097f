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

@Composable
fun NotesSelectScreen(
    state: NotesSelectUiState,
    hostSize: IntSize,
    onEvent: (NotesSelectUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val bodyPadding = dialogListBodyPadding()
    // Back closes the topmost open dialog first, then leaves selection mode, then dismisses the screen.
    val handleBack = remember(state, onEvent, onDismiss) {
        {
            // The checks read the captured state. Because remember is keyed on state, this lambda
            // is rebuilt on every state change and never sees a stale dialog flag.
            when {
                state.moveDialog != null -> onEvent(NotesSelectUiEvent.DismissMoveDialog)
                state.deleteConfirm != null -> onEvent(NotesSelectUiEvent.DismissDeleteConfirm)
                state.namePrompt != null -> onEvent(NotesSelectUiEvent.DismissNamePrompt)
                state.selectionMode -> onEvent(NotesSelectUiEvent.ExitSelection)
                else -> onDismiss()
            }
        }
    }

    TaskDialogScaffold(
        hostSize,
        handleBack,
        contentPadding = bodyPadding,
        title = { NotesSelectScreenContent1(state, onDismiss, onEvent) },
        actions = { NotesSelectScreenContent2(state, onEvent) },
        bottomBar = { NotesSelectScreenContent3(state, onEvent) },
    ) {
        NotesSelectScreenContent4(state, onEvent, this)
    }

    // Dialogs are composed in the reverse of the Back order, so the one Back closes first is
    // composed last. Each shows only while its state field is non-null.
    state.namePrompt?.let { prompt ->
        NotesSelectNamePromptDialog(prompt = prompt, onEvent = onEvent)
    }
    state.deleteConfirm?.let { confirm ->
        NotesSelectDeleteConfirmDialog(confirm = confirm, onEvent = onEvent)
    }
    state.moveDialog?.let { moveDlg ->
        val moveTitle = stringResource(Res.string.notes_select_move_title, moveDlg.itemCount)
        // Keyed on onEvent so the dialog gets the same callback instances across recompositions
        // until onEvent itself changes.
        val moveNameChanged = remember(onEvent) { { v: String -> onEvent(NotesSelectUiEvent.MoveNameChanged(v)) } }
        val moveFolderChanged = remember(onEvent) { { v: String -> onEvent(NotesSelectUiEvent.MoveFolderChanged(v)) } }
        val moveNavigateUp = remember(onEvent) { { onEvent(NotesSelectUiEvent.MoveNavigateUp) } }
        val moveConfirm = remember(onEvent) { { onEvent(NotesSelectUiEvent.ConfirmMove) } }
        val moveCancel = remember(onEvent) { { onEvent(NotesSelectUiEvent.DismissMoveDialog) } }
        NotesMoveToFolderDialog(
            dialog = moveDlg,
            title = moveTitle,
            onNameChanged = moveNameChanged,
            onFolderChanged = moveFolderChanged,
            onNavigateUp = moveNavigateUp,
            onConfirm = moveConfirm,
            onCancel = moveCancel,
        )
    }

    // The conflict alert stays open while any conflicting path remains; an empty list hides it.
    if (state.moveConflictPaths.isNotEmpty()) {
        val dismissConflict = remember(onEvent) { { onEvent(NotesSelectUiEvent.DismissMoveConflict) } }
        AppAlertDialog(
            onDismissRequest = dismissConflict,
            confirmButton = { NotesSelectScreenContent5(onEvent) },
            title = { NotesSelectMoveConflictTitle() },
            text = { NotesSelectScreenContent6(state, colors) },
        )
    }
}

@Composable
internal fun NotesSelectBody(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // Passing the BoxWithConstraints scope lets the content read the incoming size constraints.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        NotesSelectBodyContent(state, onEvent, this)
    }
}

private const val DIVIDER_RESET_VISIBLE_MS = 2_000L

@Composable
private fun NotesSelectList(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Remembered state keeps the scroll position across recompositions.
    val listState = rememberLazyListState()
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            // The lazy list scope is passed in explicitly so the row-building code stays outside
            // this composable.
            notesSelectListLazyContent(state, colors, onEvent, this)
        }
        // Scroll bar drawn over the list, sharing its scroll state
        LazyListScrollBar(listState)
    }
}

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
        // The label and its spacer are shown together only for a non-empty label, so an empty
        // label leaves no gap above the text.
        if (state.previewPathLabel.isNotEmpty()) {
            Text(
                text = state.previewPathLabel,
                color = colors.foreground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(UiDimensions.spaceSm))
        }
        // The text takes the remaining height and scrolls by itself, so a long preview scrolls
        // while the path label stays fixed at the top.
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
    val colors = interfaceStyleColors()
    // Becomes true only when a drag ends, so the reset button appears only after the user has
    // moved the divider.
    var showReset by remember { mutableStateOf(false) }
    // The drag handler reads the current percentage through this state.
    val listAreaPercentageState = rememberUpdatedState(listAreaPercentage)
    // Hides the reset button again two seconds after it was shown.
    LaunchedEffect(showReset) {
        if (showReset) {
            delay(2000)
            showReset = false
        }
    }
    val resetButton: @Composable () -> Unit = {
        AnimatedVisibility(
            visible = showReset,
            enter = fadeIn(tween(350)),
            exit = fadeOut(tween(350))
        ) {
            // Hides the button before resetting, so the two-second timer is cancelled rather than
            // left running.
            IconButton(onClick = {
                showReset = false
                onReset()
            }) { Icon(Icons.Default.Refresh, null, tint = MaterialTheme.colorScheme.onSurface) }
        }
    }
    val dragHandle: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .then(
                    if (landscape) Modifier.height(UiDimensions.iconButtonSize).width(UiDimensions.dividerThickness)
                    else Modifier.height(UiDimensions.dividerThickness).fillMaxWidth()
                )
                .draggable(
                    orientation = if (landscape) Orientation.Vertical else Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        val deltaPct = if (landscape) delta / containerSizePx * 100f
                        else -delta / containerSizePx * 100f
                        // Converts the drag from pixels to percentage points of the container:
                        // with containerSizePx 800, a delta of 40 gives 5. In the row layout the
                        // sign flips, so dragging towards the end lowers the list share.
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
                .background(colors.notes.toolbarBg, RectangleShape)
        )
    }
    // In both layouts the reset button comes before the handle: above it in the column, to its
    // left in the end-aligned row.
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
 * Navigation buttons only emit events, and their enabled flags come from the state; no paging
 * logic runs here.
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

@Composable
private fun NotesSelectDeleteConfirmDialog(
    confirm: NotesSelectDeleteConfirm,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // One selected entry gets a message naming it, worded by whether it is a folder or a note. Any
    // other count, including zero, uses the plural message with the count.
    val message = if (confirm.entries.size == 1) {
        // single() cannot throw here because the size was just checked to be exactly 1.
        when (val entry = confirm.entries.single()) {
            is FolderOrNoteEntry.Folder ->
                stringResource(Res.string.notes_browser_delete_folder_confirm, entry.name)
            is FolderOrNoteEntry.NoteEntry ->
                stringResource(Res.string.notes_browser_delete_note_confirm, entry.name)
        }
    } else {
        stringResource(Res.string.notes_select_delete_confirm_many, confirm.entries.size)
    }

    // Keyed on onEvent so the same dismiss lambda is reused across recompositions until the event
    // handler changes.
    val dismiss = remember(onEvent) { { onEvent(NotesSelectUiEvent.DismissDeleteConfirm) } }
    AppAlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { DeleteConfirmPrimaryButton(onEvent) },
        dismissButton = { DeleteConfirmSecondaryButton(onEvent) },
        text = { DeleteConfirmMessageText(message) },
    )
}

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
        content = { moveToFolderDialogContent(title, dialog, onFilterChanged, onNavigateUp, onFolderClicked, colors, onDismiss, onConfirm) },
    )
}

/** Template items of the notes selection overflow menu. */
@Composable
internal fun ColumnScope.NotesSelectTemplateMenuItems(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    val useAsTemplate = state.isCurrentTemplate

    // The check mark reflects isCurrentTemplate, and the item is disabled whenever canOpen is
    // false.
    InterfaceDropdownCheckableMenuItem(
        text = { Text(stringResource(Res.string.action_use_as_template)) },
        checked = useAsTemplate,
        onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.ToggleUseAsTemplate) } },
        enabled = state.canOpen,
    )
    // Enabled by canShowTemplate alone, independent of whether the current note is marked as the
    // template.
    InterfaceDropdownMenuItem(
        text = { Text(stringResource(Res.string.action_show_template)) },
        onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.ShowTemplate) } },
        enabled = state.canShowTemplate,
    )
}

/**
 * Back is ignored while navigation is in progress. A hidden top bar is shown again first, so a
 * cancel is requested only when the bar is already visible.
 */
internal fun handleNotesSelectBack(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    if (state.navigationInProgress) return
    if (!state.topBarVisible) {
        onEvent(NotesSelectUiEvent.SetTopBarVisible(true))
    } else {
        onEvent(NotesSelectUiEvent.CancelRequested)
    }
}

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
        // The module list is built only while the menu is visible.
        val modules = rememberInstalledModulesWithContext(state.navigationModuleMode)
        // On selection, the menu is hidden before the chosen module is reported.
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
    // maxWidth is measured inside the system bar padding, so the width cap below applies to the
    // usable area.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .systemBarsPadding(),
    ) {
        // On wide screens the content is capped at a responsive width and centred.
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
            NotesSelectBody(
                state = state,
                onEvent = onEvent,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}

@Composable
internal fun NotesSelectBody(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        // Landscape puts the list and preview side by side; otherwise they are stacked, with the
        // list on top.
        val landscape = isLandscapeLayout(maxWidth, maxHeight)
        val density = LocalDensity.current
        val containerWidthPx = with(density) { maxWidth.toPx() }
        val containerHeightPx = with(density) { maxHeight.toPx() }
        // Share of the split given to the list, kept between 15% and 80%
        val listFraction = (state.listAreaPercentage / 100f).coerceIn(0.15f, 0.8f)
        if (landscape) {
            Row(modifier = Modifier.fillMaxSize()) {
                // The list and preview weights always sum to 1, and the divider takes its own
                // size. A stored 90 clamps to 0.8, leaving 0.2 for the preview. The divider still
                // receives the raw, unclamped percentage.
                Box(modifier = Modifier.weight(listFraction).fillMaxHeight()) {
                    NotesSelectList(state, onEvent)
                }
                // The divider gets the container width here and the height when stacked, so the
                // pixel length always matches the split axis.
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
                NotesSelectDivider(
                    false,
                    state.listAreaPercentage,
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
 * The side-by-side divider's value is stored unchanged as the list share.
 */
private fun NotesSelectBodyListPercentageChanged(
    onEvent: (NotesSelectUiEvent) -> Unit,
    percentage: Float,
) {
    onEvent(NotesSelectUiEvent.ListAreaPercentageChanged(percentage))
}

private fun NotesSelectBodyPreviewPercentageChanged(
    onEvent: (NotesSelectUiEvent) -> Unit,
    percentage: Float,
) {
    // The stacked divider's value is flipped before it is stored as the list share, so 30 from the
    // divider is stored as 70.
    onEvent(NotesSelectUiEvent.ListAreaPercentageChanged(100f - percentage))
}

// Stable list key: folders by relative path, notes by normalized path plus their HTML flag.
private fun notesSelectItemKey(index: Int, item: NotesSelectListItem): Any = when (val entry = item.entry) {
    is FolderOrNoteEntry.Folder -> "folder:${entry.relativePath}"
    is FolderOrNoteEntry.NoteEntry -> "note:${entry.path.normalizedRelativePath}:${entry.path.isHtml}"
}

private fun LazyListScope.addNotesSelectItems(
    state: NotesSelectUiState,
    colors: ua.fenvovan.mp.common.ui.style.InterfaceStyleColors,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // Rows are keyed by entry identity rather than position, so row state follows its entry when
    // the list changes.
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
        // Keyed on onReset only; the visibility check reads showReset when the click happens, not
        // when the lambda is remembered.
        val onResetClick = remember(onReset) {
            {
                // The hidden button still takes part in layout, so a click while it is hidden is
                // ignored here, as well as by the disabled state below.
                if (isResetVisible(showReset)) {
                    onReset()
                    setResetVisible(showReset, true)
                }
            }
        }
        SquareIconButton(
            imageVector = FenvoVanIcons.restore,
            contentDescription = stringResource(Res.string.notes_select_divider_reset_cd),
            enabled = isResetVisible(showReset),
            onClick = onResetClick,
        )
    }
}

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
    // The handle is keyed on landscape and containerSizePx, so the drag gesture restarts when the
    // orientation or container size changes, since the percentage math depends on both.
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
        // The icon is drawn smaller inside a box of icon-button size, which keeps the touch target
        // larger than the icon.
        Icon(
            imageVector = FenvoVanIcons.dragHandle,
            contentDescription = stringResource(Res.string.notes_select_divider_drag_cd),
            modifier = Modifier.size(UiDimensions.smallIconSize),
            tint = colors.foreground,
        )
    }
}

@Composable
private fun NamePromptConfirmButton(
    prompt: NotesSelectNamePrompt,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // Clicks only send the event, and the button stays disabled while the prompt reports it cannot
    // be confirmed.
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
    // The field shows only prompt.draftName, so typed text appears once the NameDraftChanged event
    // has updated the prompt state.
    InterfaceOutlinedTextField(
        value = prompt.draftName,
        onValueChange = { onEvent(NotesSelectUiEvent.NameDraftChanged(it)) },
        label = { Text(namePromptFieldLabel()) },
        singleLine = true,
    )
}

@Composable
private fun DeleteConfirmButton(onEvent: (NotesSelectUiEvent) -> Unit) {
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
 * Lists the move dialog's folders, keyed by their relative paths.
 */
private fun LazyListScope.notesMoveToFolderItems(
    dialog: NotesSelectMoveDialogState,
    onFolderClicked: (FolderOrNoteEntry.Folder) -> Unit,
    colors: InterfaceStyleColors,
) {
    // Read once so the items and each item's content use the same list.
    val folders = dialog.folders
    // Keys are the folders' relative paths, so two folders with the same relative path would give
    // duplicate keys, which the lazy list rejects at runtime.
    itemsIndexed(
        items = folders,
        key = { _, folder: FolderOrNoteEntry.Folder -> folder.relativePath },
        itemContent = notesMoveFolderItem(folders, onFolderClicked, dialog, colors),
    )
}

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
        StandardDialogTitle(text = title)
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
                state = listState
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

private fun isResetVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setResetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
