/*
 * Holds the user-editable inputs for style generation, plus a companion factory that builds
 * starting values by parsing a hex seed string and converting it to an ARGB int.
 */
package ua.fenvovan.mp.domain.style

/**
 * Editable inputs of generation.
 */
data class AppearanceStyleGenerationParams(
    val seedColorArgb: Int,
    val nightSeedColorArgb: Int?,
    val paletteStyle: GenerationPaletteStyle,
    val contrastLevel: GenerationContrastLevel,
    val generateBibleBookColors: Boolean = true,
) {
    /**
     * defaults() leaves nightSeedColorArgb null, so no separate night seed is set, and it keeps
     * Bible book color generation on.
     */
    companion object {
        /** Default generation params, seeded with a brownish green. */
        fun defaults() = AppearanceStyleGenerationParams(
            seedColorArgb = DayNightColor.parseColorArgb("#48684a").toInt(),
            nightSeedColorArgb = null,
            paletteStyle = GenerationPaletteStyle.TONAL_SPOT,
            contrastLevel = GenerationContrastLevel.DEFAULT,
            generateBibleBookColors = true,
        )
    }
}
