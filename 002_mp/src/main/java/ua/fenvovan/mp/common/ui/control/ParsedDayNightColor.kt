package ua.fenvovan.mp.common.ui.control

/**
 * A colour held as separate day and night ARGB values.
 */
private data class ParsedDayNightColor(
    val dayArgb: Long,
    val nightArgb: Long,
)
