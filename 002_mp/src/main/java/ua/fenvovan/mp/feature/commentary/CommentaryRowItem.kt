/*
 * Renders one commentary row inside a lazy list and attaches vertical drag-reordering to it. The
 * row's measured height is kept in state tied to that row, and the drag gesture reads it to size
 * one move step. Until a height has been measured, a fixed fallback height is used instead, and
 * spacing is added either way. When the gesture reports a nonzero onMove delta, it is sent to
 * onEvent as a MoveItem event. The visual modifier and the drag modifier share one key, index and
 * group id, so both act on the same item.
 */
package ua.fenvovan.mp.feature.commentary

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.verticalReorderDragGesture
import ua.fenvovan.mp.common.ui.gesture.verticalReorderItemVisual
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * The callback objects are wrapped in keyed remember calls, so they are rebuilt only when their
 * inputs change and not on every recomposition.
 */
@Composable
internal fun CommentaryRowItem(
    scope: LazyItemScope,
    items: List<CommentariesInBibleTextRow>,
    index: Int,
    state: CommentariesInBibleTextState,
    profilePrefs: ProfilePrefs,
    reorderListState: VerticalReorderListState,
    fallbackRowHeightPx: Float,
    spacingPx: Float,
    listState: LazyListState,
    onEvent: (CommentariesInBibleTextUiEvent) -> Unit,
) {
    // index must lie within items, or this lookup throws.
    val item = items[index]
    // Keying on item.id means that when a slot now shows a different row, its height starts again
    // at 0 and the fallback is used until the new row is measured.
    val rowHeightPx = remember(item.id) { mutableFloatStateOf(0f) }

    with(scope) {
        CommentariesInBibleTextListItem(
            row = item,
            modules = state.modules,
            profilePrefs = profilePrefs,
            currentBookNumber = state.currentBookNumber,
            books = state.bookInfos,
            modifier = Modifier
                .onSizeChanged(remember(rowHeightPx) { RowHeightUpdater(rowHeightPx) })
                .verticalReorderItemVisual(
                    state = reorderListState,
                    key = item.id,
                    index = index,
                    groupId = "commentaries_in_bible_text",
                )
                .padding(dialogListItemPadding(UiDimensions.spaceSm)),
            dragHandleModifier = Modifier.verticalReorderDragGesture(
                state = reorderListState,
                key = item.id,
                index = index,
                itemCount = state.items.size,
                groupId = "commentaries_in_bible_text",
                stepHeightPx = remember(rowHeightPx, fallbackRowHeightPx, spacingPx) {
                    // Example: before measurement, with a fallback of 48 and spacing of 8, a step
                    // is 56 px; once the row measures 60, a step becomes 68 px.
                    RowHeightWithSpacing(fallbackRowHeightPx, spacingPx, rowHeightPx)
                },
                listState = listState,
                onMove = remember(onEvent, item) { MoveItemCallback(onEvent, item) },
            ),
            onEvent = onEvent,
        )
    }
}
