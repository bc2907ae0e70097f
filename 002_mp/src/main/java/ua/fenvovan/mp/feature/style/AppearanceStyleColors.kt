package ua.fenvovan.mp.feature.style

import kotlin.math.roundToInt

/**
 * A colour as red, green, blue and alpha fractions in 0..1.
 */
data class RgbColor(
    val red: Float,
    val green: Float,
    val blue: Float,
    val alpha: Float = 1f,
) {
    /** "#rrggbb", or "#aarrggbb" with [includeAlpha], as parseHexColor reads it. */
    fun toHexString(includeAlpha: Boolean = false): String {
        val digits = listOf(red, green, blue).joinToString("") { it.toByteValue().toHexByte() }
        return if (includeAlpha) "#" + alpha.toByteValue().toHexByte() + digits else "#$digits"
    }

    private fun Float.toByteValue(): Int = (coerceIn(0f, 1f) * 255f).roundToInt()
}

/**
 * A colour as hue, saturation, value and alpha fractions in 0..1.
 */
data class HsvColor(
    val hue: Float,
    val saturation: Float,
    val value: Float,
    val alpha: Float = 1f,
)
