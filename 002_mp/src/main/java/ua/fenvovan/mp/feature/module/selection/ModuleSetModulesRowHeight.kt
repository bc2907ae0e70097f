/*
 * Writes the height of each measured size, in pixels, into a shared mutable float state.
 */
package ua.fenvovan.mp.feature.module.selection

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

private class ModuleSetModulesRowHeight(
    private val rowHeightPx: MutableFloatState
) : (IntSize) -> Unit {
    // Stores the measured height of a row.
    override fun invoke(size: IntSize) {
        // Overwrites the last value, so an IntSize(48, 120) stores 120f.
        rowHeightPx.floatValue = size.height.toFloat()
    }
}
