package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Background and foreground colors of the selection mode chrome.
 */
@Immutable
data class SelectionModeChrome private constructor(
    val background: Color,
    val foreground: Color,
)
