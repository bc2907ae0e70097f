/*
 * Converts a color string to lowercase six-digit CSS hex, doubling three-digit forms; other
 * lengths become #000000.
 */
@file:JvmName("ModuleHtmlThemeColorsKt")

package ua.fenvovan.mp.domain.modulehtml

fun String.toCssHex(): String {
    val normalized = trim().removePrefix("#")
    val rgb = when (normalized.length) {
        3 -> normalized.flatMap { listOf(it, it) }.joinToString("")
        6 -> normalized
        // Drops the first two of eight digits, e.g. 80FF8800 becomes #ff8800.
        8 -> normalized.substring(2)
        else -> "000000"
    }
    return "#${rgb.lowercase()}"
}
