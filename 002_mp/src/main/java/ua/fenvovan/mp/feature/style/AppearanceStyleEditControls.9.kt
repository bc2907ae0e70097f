package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout

// Lays out the font row, placing the dropdown, stepper and toggles together
// in a multi-content layout that fills the available width.
@Composable
private fun AppearanceStyleFontRowLayout(
    dropdown: @Composable () -> Unit,
    stepper: @Composable () -> Unit,
    toggles: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val measurePolicy = remember {
        AppearanceStyleFontRowMeasurePolicy
    }

    // The measure policy receives one measurable list per lambda in this order, so reordering them
    // swaps which slot is treated as dropdown, stepper or toggles.
    Layout(
        contents = listOf(dropdown, stepper, toggles),
        modifier = modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
    )
}
