/*
 * Groups a vertical reorder list state and a lazy list scroll state with one item's key, index and
 * the total item count.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.lazy.LazyListState
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState

internal class WindowControlButtonRowReorder(
    val listState: VerticalReorderListState,
    val scrollState: LazyListState,
    val key: String,
    val index: Int,
    val itemCount: Int,
)
