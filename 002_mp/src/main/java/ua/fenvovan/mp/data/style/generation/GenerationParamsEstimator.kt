/*
 * Derives generation parameters from an existing style's colors so it can be regenerated. A fixed
 * set of interface and Bible colors is parsed separately for day and night, and the most chromatic
 * candidate on each side becomes a seed. The day seed's HCT chroma picks the palette style. The
 * night seed is kept only when both seeds are saturated and their hues are clearly apart. Contrast
 * and book-color generation are always fixed.
 */
package ua.fenvovan.mp.data.style.generation

import com.materialkolor.hct.Hct
import kotlin.math.abs
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.GenerationContrastLevel
import ua.fenvovan.mp.domain.style.GenerationPaletteStyle

/**
 * Estimates [AppearanceStyleGenerationParams] for an arbitrary [AppearanceStyle] from its most
 * chromatic colors.
 *
 * The estimate is best-effort and always yields [GenerationContrastLevel.DEFAULT].
 */
object GenerationParamsEstimator {

    // HCT chroma thresholds for choosing the generation palette style. At or above the max we use
    // TONAL_SPOT; below the lower bound the palette is effectively grayscale.
    private const val NEUTRAL_MAX_CHROMA = 16.0
    /**
     * Worked example: a day seed with chroma 10 is not below 5 but is below 16, so `estimate`
     * chooses NEUTRAL.
     */
    private const val MONOCHROME_MAX_CHROMA = 5.0

    // Up to this HCT hue difference, the two seeds are considered one palette instead of separate day/night seeds.
    private const val SEPARATE_NIGHT_SEED_MIN_HUE_DIFFERENCE = 30.0

    fun estimate(style: AppearanceStyle): AppearanceStyleGenerationParams {
        val colors = style.interfaceAppearance.colors
        // The order matters. `mostChromatic` replaces the current best only when another color is
        // strictly more chromatic, so on a tie the earlier candidate wins. The list always has
        // seven entries, so `reduce` never sees an empty list.
        val candidates = listOf(
            colors.primaryActionBackgroundColor,
            colors.hyperlinkColor,
            colors.selectionForegroundColor,
            style.bible.chapterTitleTextStyle.color,
            style.bible.verseNumberTextStyle.color,
            colors.panelBackgroundColor,
            colors.backgroundColor,
        )
        // Day and night are searched independently, so the night seed may come from a different
        // candidate slot than the day seed.
        val dayArgb = mostChromatic(candidates.map { argb(it.day) })
        val nightArgb = mostChromatic(candidates.map { argb(it.night) })
        val dayChroma = Hct.fromInt(dayArgb).chroma
        // `takeIf` yields null when the night seed is not distinct enough, so the params carry a
        // single seed in that case.
        return AppearanceStyleGenerationParams(
            seedColorArgb = dayArgb,
            nightSeedColorArgb = nightArgb.takeIf { needsSeparateNightSeed(dayArgb, it) },
            paletteStyle = when {
                // The order of the branches matters: the lower threshold is tested first, so
                // chroma below 5 is MONOCHROME, from 5 up to but not including 16 is NEUTRAL, and
                // 16 or above is TONAL_SPOT.
                dayChroma < MONOCHROME_MAX_CHROMA -> GenerationPaletteStyle.MONOCHROME
                dayChroma < NEUTRAL_MAX_CHROMA -> GenerationPaletteStyle.NEUTRAL
                else -> GenerationPaletteStyle.TONAL_SPOT
            },
            contrastLevel = GenerationContrastLevel.DEFAULT,
            generateBibleBookColors = true,
        )
    }

    // Parsed colors are forced to full opacity.
    private fun argb(hex: String): Int = DayNightColor.parseColorArgb(hex).toInt() or 0xFF000000.toInt()

    /**
     * Each comparison rebuilds the HCT value for both colors. The result is the full-opacity ARGB
     * of the winning candidate.
     */
    private fun mostChromatic(argbs: List<Int>): Int =
        argbs.reduce { best, argb -> if (Hct.fromInt(argb).chroma > Hct.fromInt(best).chroma) argb else best }

    // A neutral palette (very low-chroma or achromatic) carries no saturated hue to recover
    // (the derived swatches are near-gray), so a night seed is never kept there.
    private fun needsSeparateNightSeed(dayArgb: Int, nightArgb: Int): Boolean {
        val dayHue = Hct.fromInt(dayArgb)
        val nightHue = Hct.fromInt(nightArgb)
        // Either seed below 16 chroma is enough to reject the night seed, so a separate night seed
        // survives only when both sides reach the TONAL_SPOT range.
        if (dayHue.chroma < NEUTRAL_MAX_CHROMA || nightHue.chroma < NEUTRAL_MAX_CHROMA) return false
        // HCT hue is a circular angle in degrees (0..360); the shortest distance is at most 180.
        val diff = abs(dayHue.hue - nightHue.hue)
        // Worked example: a day hue of 350 and a night hue of 20 give a raw difference of 330,
        // which folds to 30.
        val circularDiff = if (diff > 180.0) 360.0 - diff else diff
        // The comparison is strict, so in that example a folded difference of exactly 30 counts as
        // one palette and the night seed is dropped.
        return circularDiff > SEPARATE_NIGHT_SEED_MIN_HUE_DIFFERENCE
    }
}
