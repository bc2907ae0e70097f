/*
 * Display styling for subheadings: font size spec, bold, italic, day and night ARGB colors, and
 * right-to-left.
 */
package ua.fenvovan.mp.domain.subheading

data class SubheadingsTextStyle(
    val fontSizeSpec: String? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val colorDayArgb: Int? = null,
    val colorNightArgb: Int? = null,
    val rightToLeft: Boolean = false
)
