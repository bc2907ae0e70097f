/*
 * A text line tagged with its kind and an optional string number prefix.
 */
package ua.fenvovan.mp.domain.widget

data class WidgetVerseLine(
    val text: String,
    val kind: WidgetVerseLineKind,
    val leadingNumber: String? = null,
)
