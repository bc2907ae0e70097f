package ua.fenvovan.mp.feature.style

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

import ua.fenvovan.mp.common.ui.style.UiDimensions

/**
 * Lays out the font row: the dropdown on the left, the stepper to its right
 * (vertically centred on the dropdown's field box below its floating label),
 * and the toggles below both, left-aligned under the dropdown.
 *
 * The stepper is measured first with unbounded constraints; the dropdown and
 * the toggles then get a fixed width of whatever remains (never negative).
 */
internal object AppearanceStyleFontRowMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // Slot order is fixed: dropdown, stepper, then toggles. Only the first measurable of each
        // slot is used.
        val dropdowns = measurables[0]
        val steppers = measurables[1]
        val checkboxes = measurables[2]
        val spacingPx = FontDropdownToStepperSpacing.roundToPx()
        val toggleSpacingPx = FontDropdownToTogglesSpacing.roundToPx()

        // Space above the field box taken by the outlined field's floating label.
        val labelClearancePx = UiDimensions.outlinedFieldFloatingLabelClearance.roundToPx()

        // Measured unbounded so the stepper keeps its natural width and the left column takes the
        // rest.
        val stepper = steppers.first().measure(Constraints())
        val leftWidth = (constraints.maxWidth - stepper.width - spacingPx).coerceAtLeast(0)
        val leftConstraints = Constraints.fixedWidth(leftWidth)
        val dropdown = dropdowns.first().measure(leftConstraints)
        val toggles = checkboxes.first().measure(leftConstraints)
        // Centre of the field box under the label, e.g. dropdown 64 px, clearance 8 px gives 8 +
        // 28 = 36.
        val fieldCenterY = labelClearancePx + (dropdown.height - labelClearancePx) / 2
        // With a 40 px stepper that gives 16. A stepper taller than the field would go above 0, so
        // it is clamped.
        val stepperY = (fieldCenterY - stepper.height / 2).coerceAtLeast(0)
        // Explicit clearance keeps the toggles from touching the
        // dropdown/stepper above.
        val contentBottom = maxOf(dropdown.height, stepperY + stepper.height) + toggleSpacingPx

        // Always takes the full max width, even when the left column is squeezed to 0.
        return layout(constraints.maxWidth, contentBottom + toggles.height) {
            dropdown.placeRelative(0, 0)
            stepper.placeRelative(x = leftWidth + spacingPx, y = stepperY)
            // Toggles below the dropdown, left-aligned.
            toggles.placeRelative(0, contentBottom)
        }
    }
}
