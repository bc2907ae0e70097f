package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Measure policy of the binary-control slot: measures the single child at the given
 * constraints, sizes the layout to that child and places it at the origin.
 */
internal object SettingsBinaryControlMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // first() throws if the slot has no child. Only the first child is measured and any others
        // are never placed.
        val itemPlaceable = measurables.first().measure(constraints)
        // The slot takes exactly the child's size, so it adds no padding or minimum size of its
        // own.
        return layout(itemPlaceable.width, itemPlaceable.height) {
            itemPlaceable.placeRelative(0, 0)
        }
    }
}
