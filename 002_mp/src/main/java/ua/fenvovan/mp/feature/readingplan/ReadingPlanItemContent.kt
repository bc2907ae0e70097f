/*
 * Draws one reading-plan row in a lazy list as full-width clickable text. The row is looked up by
 * index in a fixed list, and taps go out through the event callback. The caller's start and end
 * padding set the row's horizontal insets.
 */
package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

internal class ReadingPlanItemContent(
    private val items: List<ReadingPlansTodayItemRow>,
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
    private val startPadding: Dp,
    private val endPadding: Dp,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // A completed row gets a trailing check mark, so "Gen 1" becomes "Gen 1 ✓"; other rows
        // show the label unchanged.
        val referenceLabel = if (item.completed) {
            "${item.referenceLabel} ✓"
        } else {
            item.referenceLabel
        }
        // A tap sends ItemSelected with true and a long press sends it with false, both for the
        // same item. The start inset is startPadding plus smallIconSize plus spaceMd, so the text
        // starts one small icon and one gap further in than the caller's padding.
        Text(
            text = referenceLabel,
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = { onEvent(ReadingPlansUiEvent.ItemSelected(item.item, true)) },
                    onLongClick = { onEvent(ReadingPlansUiEvent.ItemSelected(item.item, false)) },
                )
                .padding(
                    start = startPadding +
                        UiDimensions.smallIconSize +
                        UiDimensions.spaceMd,
                    top = UiDimensions.spaceMd,
                    end = endPadding,
                    bottom = UiDimensions.spaceMd,
                ),
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
