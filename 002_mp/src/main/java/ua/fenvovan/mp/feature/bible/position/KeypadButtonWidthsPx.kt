/*
 * Carries two pixel widths, one for digit buttons and one for action buttons.
 */
package ua.fenvovan.mp.feature.bible.position

data class KeypadButtonWidthsPx(
    val digitPx: Int,
    val actionPx: Int,
)
