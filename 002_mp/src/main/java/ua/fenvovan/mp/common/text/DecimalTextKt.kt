@file:JvmName("DecimalTextKt")

package ua.fenvovan.mp.common.text

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Formats one number with an exact number of fractional digits. The value is
 * converted into an integer count of the smallest requested unit first, and the
 * text is built from that integer.
 */
fun Float.toFixedDecimals(decimals: Int): String {
    // 10^decimals; for decimals <= 0 the range is empty and scale stays 1.
    val scale = (1..decimals).fold(1L) { acc, _ -> acc * 10L }
    val scaled = (this * scale).roundToLong()
    // The sign comes from the scaled value, because whole can be 0: -0.05f with 2 decimals gives
    // -5, which prints as "-0.05".
    val sign = if (scaled < 0L) "-" else ""
    val absolute = abs(scaled)
    if (decimals <= 0) return "$sign$absolute"

    val whole = absolute / scale
    // Restores leading zeros in the fraction: 5 becomes "05".
    val fraction = (absolute % scale).toString().padStart(decimals, '0')
    return "$sign$whole.$fraction"
}
