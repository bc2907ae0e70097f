package ua.fenvovan.mp.domain.readingplace

import ua.fenvovan.mp.domain.style.DayNightColor

/**
 * Maps classic ARGB integers to the palette index used by [ReadingPlace.colorIndex].
 */
object ReadingPlaceColorMapping {
    /**
     * Returns the index in [palette] whose day-mode swatch is the closest
     * RGB-Euclidean match for [classicArgb]. Alpha is ignored.
     *
     * @param classicArgb Classic 32-bit ARGB integer (alpha ignored).
     * @param palette Swatch table to search.
     * @return The zero-based palette index, 0 for an empty palette; on equal
     *   distance, the smaller index wins.
     */
    fun nearestIndex(
        classicArgb: Int,
        palette: List<DayNightColor>,
    ): Int {
        if (palette.isEmpty()) return 0
        // Only the RGB channels are compared.
        val rgb = classicArgb.toLong() and 0xFFFFFFFFL
        // Example: 0xFF336699 gives R=0x33, G=0x66, B=0x99, and the shifts and masks drop the
        // alpha byte.
        val targetR = ((rgb shr 16) and 0xFF).toInt()
        val targetG = ((rgb shr 8) and 0xFF).toInt()
        val targetB = (rgb and 0xFF).toInt()
        var bestIndex = 0
        // The largest possible distance is 3 × 255² = 195075, so the first swatch always replaces
        // this start value.
        var bestDistance = Int.MAX_VALUE
        palette.forEachIndexed { i, color ->
            val p = DayNightColor.parseColorArgb(color.day)
            val r = ((p shr 16) and 0xFF).toInt()
            val g = ((p shr 8) and 0xFF).toInt()
            val b = (p and 0xFF).toInt()
            val dr = r - targetR
            val dg = g - targetG
            val db = b - targetB
            val distance = dr * dr + dg * dg + db * db
            // A strict comparison keeps the earlier index when distances are equal.
            if (distance < bestDistance) {
                bestDistance = distance
                bestIndex = i
            }
        }
        return bestIndex
    }

    /**
     * Clamps [index] into the palette range; 0 for an empty palette.
     */
    fun clampIndex(
        index: Int,
        paletteSize: Int,
    ): Int = if (paletteSize <= 0) 0 else index.coerceIn(0, paletteSize - 1)
}
