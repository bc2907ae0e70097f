/*
 * Draws one row of the composite module's component list inside a lazy list and connects it to
 * vertical drag reordering. Each row keeps its own measured height. The drag gesture uses that
 * height plus spacing as the distance for one reorder step. Each nonzero move is sent to onEvent
 * as a MoveComponent event with the row id and direction.
 */
package ua.fenvovan.mp.feature.module.composite

import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.domain.module.InstalledModule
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
 * Holds the list, module, book and reorder state that every row shares, so one instance can draw
 * any row through invoke.
 */
internal class CompositeBibleComponentItemContent(
    private val items: List<CompositeBibleComponentRow>,
    private val physicalModules: List<InstalledModule>,
    private val profilePrefs: ProfilePrefs,
    private val bookInfos: List<BookSetBookInfo>,
    private val reorderListState: VerticalReorderListState,
    private val editor: CompositeBibleModuleEditorState,
    private val fallbackRowHeightPx: Float,
    private val spacingPx: Float,
    private val listState: LazyListState,
    private val onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    /**
     * Draws the row at index, which must be a valid position in items.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        // Keyed by row id so the measured height stays with the row when it moves to another
        // index; 0 means the row has not been measured yet.
        val rowHeightPx = remember(row.id) { mutableFloatStateOf(0f) }
        // The visual modifier and the drag gesture get the same state, key, index and group id, so
        // the gesture and the drawing act on the same row. The gesture's item count comes from
        // editor.items, not from items.
        CompositeBibleComponentListItem(
            row = row,
            modules = physicalModules,
            profilePrefs = profilePrefs,
            books = bookInfos,
            modifier = Modifier
                .onSizeChanged { rowHeightPx.floatValue = it.height.toFloat() }
                .verticalReorderItemVisual(
                    state = reorderListState,
                    key = row.id,
                    index = index,
                    groupId = "composite_bible_modules",
                )
                .padding(dialogListItemPadding(UiDimensions.spaceSm)),
            dragHandleModifier = Modifier.verticalReorderDragGesture(
                state = reorderListState,
                key = row.id,
                index = index,
                itemCount = editor.items.size,
                groupId = "composite_bible_modules",
                stepHeightPx = {
                    // Use the fallback height until the row has been measured
                    val measuredHeight = rowHeightPx.floatValue
                    val baseHeight = if (measuredHeight > 0f) {
                        // For example, an unmeasured row with fallbackRowHeightPx 48 and spacingPx
                        // 8 steps every 56 px; once it measures 60 px, it steps every 68 px.
                        measuredHeight
                    } else {
                        fallbackRowHeightPx
                    }
                    baseHeight + spacingPx
                },
                listState = listState,
                onMove = { direction ->
                    if (direction != 0) {
                        // A zero direction is dropped, so only actual moves reach onEvent.
                        onEvent(CompositeBibleModulesUiEvent.MoveComponent(row.id, direction))
                    }
                },
            ),
            onEvent = onEvent,
        )
    }
}
