package ua.fenvovan.mp.feature.style

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions

// Dimension and spacing constants used by the appearance style edit controls.

private val ColorSwatchSize: Dp = 28.dp
private val ColorSwatchCorner: Dp = 4.dp
private val ColorSwatchFrameWidth: Dp = 1.5.dp
private val GroupHeaderVerticalPadding: Dp = 4.dp
private val NestedRowStartPadding: Dp = 8.dp
private val TypographyToggleHeight: Dp = 24.dp
private val FontControlGroupSpacing: Dp = UiDimensions.spaceSm
/**
 * Derived from the group spacing, so changing UiDimensions.spaceSm also changes this gap, which
 * stays at twice that value.
 */
internal val FontDropdownToStepperSpacing: Dp = FontControlGroupSpacing * 2
/**
 * Fixed value, not tied to the group spacing.
 */
internal val FontDropdownToTogglesSpacing: Dp = 2.dp
private val TextStyleGroupTopSpacing: Dp = UiDimensions.spaceMd
private const val FontSizeValueWidthSample = "00.0"
