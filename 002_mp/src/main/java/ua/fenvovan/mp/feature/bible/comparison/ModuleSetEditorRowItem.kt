/*
 * Renders one row of a reorderable list of module abbreviations: a drag handle, the abbreviation
 * text and a delete button. The class only bundles the list, the draft, the reorder and scroll
 * state, the pixel sizes, the colors and the change callback, and the invoke extension reads them
 * for the row at a given index. Neither a drop nor a delete changes the draft in place: each
 * builds a new ModuleSet from the draft and hands it to onDraftChanged. Each row measures its own
 * height so the drag gesture can step by row height plus spacing.
 */
package ua.fenvovan.mp.feature.bible.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.verticalReorderDragGesture
import ua.fenvovan.mp.common.ui.gesture.verticalReorderItemVisual
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_drag_module_cd

/** Row content for one module abbreviation in the reorderable module set editor list. */
class ModuleSetEditorRowItem(
    val items: List<String>,
    val reorderListState: VerticalReorderListState,
    val draft: ModuleSet,
    val fallbackRowHeightPx: Float,
    val spacingPx: Float,
    val reorderListScrollState: LazyListState,
    val onDraftChanged: (ModuleSet) -> Unit,
    val colors: InterfaceStyleColors,
)

/**
 * Called from a lazy list item with the row's position, and index must be within the bounds of
 * items because the abbreviation is read from it directly.
 */
@Composable
operator fun ModuleSetEditorRowItem.invoke(itemScope: LazyItemScope, index: Int) {
    val module = items[index]
    /**
     * Keyed by the abbreviation, so a different module shown in this slot starts again at 0 and
     * uses the fallback until its row is measured.
     */
    var rowHeightPx by remember(module) { mutableFloatStateOf(0f) }

    /**
     * onSizeChanged stores the measured height in pixels, and the reorder visual is keyed by the
     * same module, index and id string that the drag gesture below uses.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { size -> rowHeightPx = size.height.toFloat() }
            .verticalReorderItemVisual(
                reorderListState,
                module,
                index,
                "bible_module_set_editor",
            )
            .clip(RoundedCornerShape(UiDimensions.CornerRadiusSm))
            .padding(UiDimensions.SpaceMd),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.SpaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val dragContentDescription = stringResource(Res.string.module_selection_drag_module_cd)
        // Worked step height: before measurement rowHeightPx is 0, so with a fallback of 48 and
        // spacing of 8 the gesture gets 56, and once the row measures 60 it gets 68. On drop,
        // withReorderedModule(index, targetIndex) builds the new draft that goes to
        // onDraftChanged.
        DragHandle(
            contentDescription = dragContentDescription,
            modifier = Modifier.verticalReorderDragGesture(
                listState = reorderListState,
                itemKey = module,
                index = index,
                itemCount = draft.moduleAbbreviations.size,
                autoScrollId = "bible_module_set_editor",
                // Uses the estimated height until the row has been measured.
                getRowHeightPx = {
                    (rowHeightPx.takeIf { it > 0f } ?: fallbackRowHeightPx) + spacingPx
                },
                state = reorderListScrollState,
                onDrop = { targetIndex ->
                    onDraftChanged(draft.withReorderedModule(index, targetIndex))
                },
            ),
        )
        // A weight of 1 gives the abbreviation the width left over, which keeps the delete button
        // at the row's end.
        Text(
            text = module,
            modifier = Modifier.weight(1f),
            color = colors.foreground,
        )
        // Removal uses the abbreviation value through withoutModule, not the row index.
        SecondaryActionButton(
            onClick = { onDraftChanged(draft.withoutModule(module)) },
        ) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}
