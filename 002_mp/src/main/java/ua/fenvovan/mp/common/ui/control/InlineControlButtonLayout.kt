package ua.fenvovan.mp.common.ui.control

/**
 * Layout values for a row of inline control buttons: how many buttons, the spacing between
 * them and the padding on the sides, in pixels.
 */
data class InlineControlButtonLayout(
    val buttonCount: Int,
    val spacingPx: Float,
    val sidePaddingPx: Float,
)
