/*
 * Turns a byte count into a short 1024-based size label. Sizes below 1000K print as whole
 * kilobytes, sizes below 100M print in megabytes with one decimal, and larger sizes print as whole
 * megabytes. Null, zero or negative sizes give an empty string.
 */
package ua.fenvovan.mp.domain.module

import kotlin.math.roundToLong

/** Formats module file sizes, for example `52K` or `2.6M`. */
object ModuleFileSizeFormatter {
    fun format(sizeBytes: Long?): String {
        val bytes = sizeBytes?.takeIf { it > 0L } ?: return ""
        val kibibyte = 1024.0
        val mebibyte = kibibyte * 1024.0
        // 300 bytes rounds to 0 and is raised to 1K.
        val kilobytes = (bytes / kibibyte).roundToLong().coerceAtLeast(1L)
        return if (kilobytes < 1_000L) {
            "${kilobytes}K"
        } else {
            // 2,726,298 bytes becomes 26 tenths, which prints as 2.6M.
            val megabytesTenth = (bytes / mebibyte * 10.0).roundToLong() / 10.0
            if (megabytesTenth < 100.0) {
                "${megabytesTenth.coerceAtLeast(1.0).toFixedOneDecimal()}M"
            } else {
                "${(bytes / mebibyte).roundToLong()}M"
            }
        }
    }

    private fun Double.toFixedOneDecimal(): String {
        // Builds the text from integer tenths, so 2.6 becomes 26 and then "2.6".
        val tenths = (this * 10.0).roundToLong()
        val whole = tenths / 10L
        val fraction = tenths % 10L
        return "$whole.$fraction"
    }
}
