/*
 * Holds a day and a night color string, picks one by mode, and parses it into an ARGB Long.
 */
package ua.fenvovan.mp.domain.style

data class DayNightColor(
    val day: String,
    val night: String,
) {
    fun resolve(useNightMode: Boolean): String = if (useNightMode) night else day

    fun resolveArgb(useNightMode: Boolean): Long = parseColorArgb(resolve(useNightMode))

    companion object {
        fun parseColorArgb(colorString: String): Long {
            val hex = colorString.trim().removePrefix("#")
            // "#336699" becomes ff336699; any length other than 6 or 8 gives opaque black.
            val argb = when (hex.length) {
                6 -> "ff$hex"
                8 -> hex
                else -> "ff000000"
            }
            return argb.toLong(radix = 16)
        }
    }
}
