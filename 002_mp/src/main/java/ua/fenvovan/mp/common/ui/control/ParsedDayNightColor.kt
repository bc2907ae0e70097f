/*
 * Holds a color's day and night variants as ARGB values stored in Longs.
 */
package ua.fenvovan.mp.common.ui.control

internal data class ParsedDayNightColor(
    val dayArgb: Long,
    val nightArgb: Long,
)
