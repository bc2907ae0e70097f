/*
 * Bundles two label strings with four Dp widths into one internal, immutable value compared by
 * content.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.ui.unit.Dp

internal data class LinkGridMetrics(
    val fromLabel: String,
    val toLabel: String,
    val labelWidth: Dp,
    val endCellMinWidth: Dp,
    val endCellThreeDigitWidth: Dp,
    val rowWidth: Dp,
)
