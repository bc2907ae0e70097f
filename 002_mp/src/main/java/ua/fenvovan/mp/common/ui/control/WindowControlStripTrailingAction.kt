package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality includes onClick, compared by reference, so new lambdas make actions unequal.
 */
data class WindowControlStripTrailingAction(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
)
