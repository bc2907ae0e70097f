/*
 * Turns a CSS colour string into a packed ARGB Int by trying the forms in a fixed order: the
 * keyword transparent, a colour name, a hex form after '#', then an rgb() or rgba() call. The
 * first form whose syntax applies decides the result, so a bad hex string gives null without
 * trying the others. Names and the three- and six-digit hex forms get full alpha through opaque.
 */
package ua.fenvovan.mp.common.text

/**
 * Parses CSS colour values to `0xAARRGGBB`.
 */
object HtmlCssColor {
    /**
     * Values are 0xRRGGBB without alpha, and parseArgb adds full alpha. Keys are lowercase because
     * the input is lowercased first.
     */
    private val NAMED_RGB = mapOf(
        "black" to 0x000000,
        "silver" to 0xC0C0C0,
        "gray" to 0x808080,
        "grey" to 0x808080,
        "white" to 0xFFFFFF,
        "maroon" to 0x800000,
        "red" to 0xFF0000,
        "purple" to 0x800080,
        "fuchsia" to 0xFF00FF,
        "magenta" to 0xFF00FF,
        "green" to 0x008000,
        "lime" to 0x00FF00,
        "olive" to 0x808000,
        "yellow" to 0xFFFF00,
        "navy" to 0x000080,
        "blue" to 0x0000FF,
        "teal" to 0x008080,
        "aqua" to 0x00FFFF,
        "cyan" to 0x00FFFF,
        "orange" to 0xFFA500,
        "brown" to 0xA52A2A,
        "darkred" to 0x8B0000,
        "darkgreen" to 0x006400,
        "darkblue" to 0x00008B,
        "darkgray" to 0xA9A9A9,
        "darkgrey" to 0xA9A9A9,
        "lightgray" to 0xD3D3D3,
        "lightgrey" to 0xD3D3D3,
    )

    /**
     * Matches only the whole string. Either prefix is accepted with any argument count, and
     * parseRgbFunction checks for three or four.
     */
    private val RGB_FUNCTION = Regex("""rgba?\(\s*([^)]*)\)""")

    /**
     * Accepts `#rgb`, `#rrggbb`, `#rrggbbaa`, `rgb(r, g, b)`, `rgba(r, g, b, a)`, `transparent`
     * and basic colour names; anything else gives null. Example: "#f00" gives 0xFFFF0000.
     */
    fun parseArgb(value: String): Int? {
        // Lowercasing lets "#FFF", "Red" and "RGB(1,2,3)" match.
        val css = value.trim().lowercase()
        if (css.isEmpty()) return null
        if (css == "transparent") return 0
        // Only the listed names are known, so "pink" gives null.
        NAMED_RGB[css]?.let { return opaque(it) }
        if (css.startsWith("#")) return parseHex(css.substring(1))
        val arguments = RGB_FUNCTION.matchEntire(css)?.groupValues?.get(1) ?: return null
        return parseRgbFunction(arguments)
    }

    private fun parseHex(hex: String): Int? {
        // A bare "#" leaves an empty string, which passes this check and then reaches the else
        // branch.
        if (hex.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return when (hex.length) {
            // Each digit is doubled: "abc" becomes "aabbcc".
            3 -> opaque(hex.map { "$it$it" }.joinToString("").toInt(16))
            6 -> opaque(hex.toInt(16))
            // CSS puts alpha last: #rrggbbaa.
            8 -> (hex.substring(6).toInt(16) shl 24) or hex.substring(0, 6).toInt(16)
            else -> null
        }
    }

    private fun parseRgbFunction(arguments: String): Int? {
        val parts = arguments.split(',').map { it.trim() }
        // Only comma-separated lists count: "rgb(1 2 3)" is one part and gives null.
        if (parts.size != 3 && parts.size != 4) return null
        // The return inside map leaves parseRgbFunction, because map is inline, so one bad channel
        // makes the whole value null.
        val channels = parts.take(3).map { channel(it) ?: return null }
        // Example: "255, 0, 0, 0.5" gives alpha 127 and the result 0x7FFF0000.
        val alpha = if (parts.size == 4) alpha(parts[3]) ?: return null else 255
        return (alpha shl 24) or (channels[0] shl 16) or (channels[1] shl 8) or channels[2]
    }

    // A channel is 0..255 or a percentage; out-of-range values are clamped.
    private fun channel(text: String): Int? =
        if (text.endsWith("%")) {
            // "50%" gives 127, since 127.5 is truncated.
            text.removeSuffix("%").trim().toFloatOrNull()?.let { (it * 2.55f).toInt().coerceIn(0, 255) }
        } else {
            // Numbers are truncated, not rounded: "12.9" gives 12, and "-5" is clamped to 0.
            text.toFloatOrNull()?.toInt()?.coerceIn(0, 255)
        }

    // Alpha is 0..1 or a percentage.
    private fun alpha(text: String): Int? =
        if (text.endsWith("%")) {
            text.removeSuffix("%").trim().toFloatOrNull()?.let { (it * 2.55f).toInt().coerceIn(0, 255) }
        } else {
            // "0.5" gives 127, and "2" is clamped to 255.
            text.toFloatOrNull()?.let { (it * 255f).toInt().coerceIn(0, 255) }
        }

    /**
     * Alpha 0xFF makes the Int negative, which is the normal packed form.
     */
    private fun opaque(rgb: Int): Int = (0xFF shl 24) or rgb
}
