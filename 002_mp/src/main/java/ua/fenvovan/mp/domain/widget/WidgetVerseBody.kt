/*
 * Holds verse text with an optional number placed before it.
 */
package ua.fenvovan.mp.domain.widget

data class WidgetVerseBody(
    val text: String,
    val leadingNumber: Int? = null,
)
