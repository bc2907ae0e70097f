/*
 * Size-change callback that passes the measured height in pixels to setRowHeightPx along with the
 * held float state, ignoring the width.
 */
package ua.fenvovan.mp.feature.bible.comparison

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

internal class RowHeightUpdater(
    private val rowHeightPxDelegate: MutableFloatState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        setRowHeightPx(rowHeightPxDelegate, size.height)
    }
}
