package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions

/**
 * Config rows share the compact dropdown item height.
 */
internal val WindowControlButtonConfigRowMinHeight = UiDimensions.dropdownMenuItemCompactMinHeight

private const val WindowControlButtonReorderGroupId = "window_control_buttons"
private const val WindowControlButtonConfigHeaderKey = "window_control_buttons_config_header"

private val WindowControlButtonVerticalInset = 4.dp
private val WindowControlTextButtonHorizontalPadding = 8.dp
private val ControlButtonSpacing = 0.dp

/**
 * Because spacing and panel padding are both 0dp, the overflow panel's maximum width is just this
 * count times minimumTouchTargetSize.
 */
private const val OverflowPanelMaxColumnCount = 10

private const val TooltipShowDelayMs = 1500L
private const val TouchTooltipLingerMs = 2000L
private const val TooltipSpacingPx = 8

const val WINDOW_CONTROL_OVERFLOW_TOGGLE_ID = "__overflow_toggle__"

private const val WindowControlOverflowScrimZIndex = 4f
/**
 * Must stay above the scrim's z-index so the overflow panel draws on top of the scrim.
 */
private const val WindowControlOverflowPanelZIndex = 5f

private val TooltipCornerRadius = 4.dp
private val TooltipElevation = 4.dp
private val TooltipHorizontalPadding = 8.dp
private val TooltipVerticalPadding = 4.dp

private val OverflowPanelPadding = 0.dp

// Wide enough for a full row of overflow buttons, their gaps and the panel padding.
private val ControlButtonOverflowPanelMaxWidth: Dp =
    (UiDimensions.minimumTouchTargetSize * OverflowPanelMaxColumnCount) +
            (ControlButtonSpacing * (OverflowPanelMaxColumnCount - 1)) +
            (OverflowPanelPadding * 2)
