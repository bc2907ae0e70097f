package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.style.UiDimensions

/**
 * The grid of the from and to link sides.
 *
 * @param state The current screen state that supplies the link sides.
 * @param metrics The grid-wide measurements shared by the from and to lines.
 * @param onEvent The emitter of edit events.
 * @param modifier The layout modifier applied to the grid.
 */
@Composable
private fun LinkSidesGrid(
    state: UserDefinedCrossReferencesState,
    metrics: LinkGridMetrics,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rows are start-aligned so the shared label width lines up their first columns.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        // Passing grid-wide widths rather than measuring each row keeps the from and to cells
        // aligned as one grid.
        LinkSideGridRow(
            metrics.fromLabel,
            metrics.labelWidth,
            metrics.endCellMinWidth,
            metrics.endCellThreeDigitWidth,
            state.from,
            UserDefinedLinkSideKind.FROM,
            // Recreated only when the state changes.
            remember(state) { { index: Int -> fromLinkSideText(state, index) } },
            onEvent,
        )
        // The to row gets the same metrics as the from row so both rows share one label column and
        // the same end cell widths. Its text lambda is remembered on the state, matching the from
        // row.
        LinkSideGridRow(
            metrics.toLabel,
            metrics.labelWidth,
            metrics.endCellMinWidth,
            metrics.endCellThreeDigitWidth,
            state.to,
            UserDefinedLinkSideKind.TO,
            remember(state) { { index: Int -> toLinkSideText(state, index) } },
            onEvent,
        )
    }
}
