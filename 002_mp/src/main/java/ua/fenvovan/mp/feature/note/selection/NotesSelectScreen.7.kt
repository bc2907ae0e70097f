package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.notes_select_divider_drag_cd
import ua.fenvovan.mp.shared.generated.resources.notes_select_divider_reset_cd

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
            icon = FenvoVanIcons.restore,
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
