/*
 * Converts colours between hex strings, RGB and HSV, with each channel held as a float from 0 to
 * 1. parseHexColor turns a validated, normalised string into RgbColor. rgbToHsv and hsvToRgb map
 * between the two models, and hexToHsv and hsvToHex chain them with the string forms.
 */
package ua.fenvovan.mp.feature.style

import ua.fenvovan.mp.domain.style.DayNightColor

private fun Int.toHexDigit(): Char {
    return if (this in 0..9) {
        ('0'.code + this).toChar()
    } else {
        ('a'.code + (this - 10)).toChar()
    }
}

/**
 * Keeps only the low eight bits before splitting them into two nibbles, so 255 gives "ff" and 300
 * gives "2c".
 */
internal fun Int.toHexByte(): String {
    val value = this and 0xFF
    return String(
        charArrayOf(
            (value ushr 4).toHexDigit(),
            (value and 0xF).toHexDigit(),
        ),
    )
}

/**
 * Returns null when the string fails validation or normalises to neither six nor eight digits. Six
 * digits give alpha 1, so "#ff8000" yields red 1, green about 0.502 and blue 0.
 */
fun parseHexColor(hex: String): RgbColor? {
    if (!isValidHexColor(hex)) return null

    val normalized = normalizeHexColor(hex).removePrefix("#")
    return when (normalized.length) {
        6 -> {
            val value = normalized.toLong(16)
            RgbColor(
                red = ((value shr 16) and 0xFF) / 255f,
                green = ((value shr 8) and 0xFF) / 255f,
                blue = (value and 0xFF) / 255f,
                alpha = 1f,
            )
        }

        // Eight digits carry the alpha channel in the leading byte (AARRGGBB).
        8 -> {
            val value = normalized.toLong(16)
            RgbColor(
                red = ((value shr 16) and 0xFF) / 255f,
                green = ((value shr 8) and 0xFF) / 255f,
                blue = (value and 0xFF) / 255f,
                alpha = ((value shr 24) and 0xFF) / 255f,
            )
        }

        else -> null
    }
}

fun rgbToHsv(color: RgbColor): HsvColor {
    val max = maxOf(color.red, color.green, color.blue)
    val min = minOf(color.red, color.green, color.blue)
    val delta = max - min

    val hue = when {
        delta == 0f -> 0f
        // Adding 6 before the modulo keeps the red sector non-negative: red 1, green 0, blue 0.5
        // gives (-0.5 + 6) % 6 = 5.5, and dividing by 6 gives a hue of about 0.917.
        max == color.red -> (((color.green - color.blue) / delta) + 6f) % 6f
        max == color.green -> ((color.blue - color.red) / delta) + 2f
        else -> ((color.red - color.green) / delta) + 4f
    } / 6f

    val saturation = if (max == 0f) 0f else delta / max
    val value = max
    val normalizedHue = if (hue < 0f) hue + 1f else hue

    return HsvColor(
        hue = normalizedHue,
        saturation = saturation,
        value = value,
        alpha = color.alpha,
    )
}

fun hsvToRgb(color: HsvColor): RgbColor {
    if (color.saturation == 0f) {
        return RgbColor(color.value, color.value, color.value, color.alpha)
    }

    val hueSector = color.hue * 6f
    // Clamping to 5 lets hue 1 fall in the last sector with fraction 1, which gives pure red just
    // like hue 0. Hue 0.5 falls in sector 3 with fraction 0, which gives (p, value, value), cyan.
    val sector = hueSector.toInt().coerceIn(0, 5)
    val fraction = hueSector - sector

    val p = color.value * (1f - color.saturation)
    val q = color.value * (1f - color.saturation * fraction)
    val t = color.value * (1f - color.saturation * (1f - fraction))

    val (red, green, blue) = when (sector) {
        0 -> Triple(color.value, t, p)
        1 -> Triple(q, color.value, p)
        2 -> Triple(p, color.value, t)
        3 -> Triple(p, q, color.value)
        4 -> Triple(t, p, color.value)
        else -> Triple(color.value, p, q)
    }

    return RgbColor(
        red = red,
        green = green,
        blue = blue,
        alpha = color.alpha,
    )
}

fun hexToHsv(hex: String): HsvColor {
    val rgb = parseHexColor(hex)
    // Unparseable input yields zero hue, saturation and value instead of null.
    return if (rgb != null) rgbToHsv(rgb) else HsvColor(0f, 0f, 0f)
}

fun hsvToHex(color: HsvColor, includeAlpha: Boolean = false): String {
    return hsvToRgb(color).toHexString(includeAlpha)
}

fun DayNightColor.parseRgb(useNightMode: Boolean): RgbColor? {
    return parseHexColor(resolve(useNightMode))
}
