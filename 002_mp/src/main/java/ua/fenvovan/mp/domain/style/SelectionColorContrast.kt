package ua.fenvovan.mp.domain.style

import kotlin.math.cbrt
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Contrast checks for custom selection colours, in both day and night mode, using integer ARGB values.
 * A colour passes either with enough luminance contrast alone, or with a lower contrast combined with
 * a sufficient chromatic difference.
 */
public object SelectionColorContrast {

    /** Minimum contrast for a selection foreground to count as distinct on its own. */
    public const val MIN_FOREGROUND_CONTRAST: Float = 3.0f

    /** Lower contrast accepted for a selection foreground that also differs chromatically. */
    public const val MIN_FOREGROUND_CONTRAST_WITH_CHROMATIC_DIFFERENCE: Float = 1.5f

    /**
     * Minimum OKLab a/b distance that lets a foreground pass with the lower contrast.
     */
    public const val MIN_CHROMATIC_DIFFERENCE: Float = 0.12f

    /** Minimum contrast for a selection background to count as visible on its own. */
    public const val MIN_BACKGROUND_CONTRAST: Float = 1.25f

    /** Lower contrast accepted for a selection background that also differs chromatically. */
    public const val MIN_BACKGROUND_CONTRAST_WITH_CHROMATIC_DIFFERENCE: Float = 1.1f

    /**
     * Minimum OKLab a/b distance that lets a background pass with the lower contrast.
     */
    public const val MIN_BACKGROUND_CHROMATIC_DIFFERENCE: Float = 0.04f

    /**
     * Day is checked before night, and all() stops at the first mode that fails.
     */
    private val DAY_AND_NIGHT = listOf(false, true)

    public fun isSelectionForegroundDistinct(selectionForegroundArgb: Int, foregroundArgb: Int): Boolean {
        val contrast = contrastRatio(selectionForegroundArgb, foregroundArgb)
        // Passes alone at a contrast of at least 3.0, or at 1.5 or more when the OKLab a/b
        // distance also reaches 0.12.
        return contrast >= MIN_FOREGROUND_CONTRAST ||
            (contrast >= MIN_FOREGROUND_CONTRAST_WITH_CHROMATIC_DIFFERENCE &&
                chromaticDifference(selectionForegroundArgb, foregroundArgb) >= MIN_CHROMATIC_DIFFERENCE)
    }

    /**
     * Whether a selection background differs enough from the page background to be visible.
     * Chromatic backgrounds may have a lower contrast.
     */
    public fun isSelectionBackgroundVisible(selectionBackgroundArgb: Int, backgroundArgb: Int): Boolean {
        val contrast = contrastRatio(selectionBackgroundArgb, backgroundArgb)
        return contrast >= MIN_BACKGROUND_CONTRAST ||
            (contrast >= MIN_BACKGROUND_CONTRAST_WITH_CHROMATIC_DIFFERENCE &&
                chromaticDifference(selectionBackgroundArgb, backgroundArgb) >= MIN_BACKGROUND_CHROMATIC_DIFFERENCE)
    }

    public fun hasDistinctSelectionForeground(colors: InterfaceColors): Boolean = DAY_AND_NIGHT.all { night ->
        isSelectionForegroundDistinct(
            selectionForegroundArgb = colors.selectionForegroundColor.argb(night),
            foregroundArgb = colors.foregroundColor.argb(night),
        )
    }

    public fun hasVisibleSelectionBackground(colors: InterfaceColors): Boolean = DAY_AND_NIGHT.all { night ->
        isSelectionBackgroundVisible(
            selectionBackgroundArgb = colors.selectionBackgroundColor.argb(night),
            backgroundArgb = colors.backgroundColor.argb(night),
        )
    }

    /** WCAG 2.x contrast ratio (1..21) between two colours. */
    public fun contrastRatio(firstArgb: Int, secondArgb: Int): Float {
        val firstLuminance = relativeLuminance(firstArgb)
        val secondLuminance = relativeLuminance(secondArgb)
        val lightest = max(firstLuminance, secondLuminance)
        val darkest = min(firstLuminance, secondLuminance)
        // The 0.05 offsets keep the ratio finite for black. White against black gives 1.05 / 0.05
        // = 21; identical colours give 1.
        return ((lightest + 0.05) / (darkest + 0.05)).toFloat()
    }

    /** Perceptual Euclidean distance in OKLab's a/b chroma plane. */
    public fun chromaticDifference(firstArgb: Int, secondArgb: Int): Float {
        val firstChroma = okLabAb(firstArgb)
        val secondChroma = okLabAb(secondArgb)
        return hypot(firstChroma.first - secondChroma.first, firstChroma.second - secondChroma.second).toFloat()
    }

    private fun DayNightColor.argb(useNightMode: Boolean): Int = resolveArgb(useNightMode).toInt()

    private fun relativeLuminance(argb: Int): Double =
        0.2126 * linearChannel(argb shr 16) +
            0.7152 * linearChannel(argb shr 8) +
            0.0722 * linearChannel(argb)

    /**
     * Only OKLab's a and b are returned; lightness is dropped, so greys of any brightness land
     * near the origin and differ from each other by almost nothing.
     */
    private fun okLabAb(argb: Int): Pair<Double, Double> {
        val red = linearChannel(argb shr 16)
        val green = linearChannel(argb shr 8)
        val blue = linearChannel(argb)

        val longWave = cbrt(0.4122214708 * red + 0.5363325363 * green + 0.0514459929 * blue)
        val mediumWave = cbrt(0.2119034982 * red + 0.6806995451 * green + 0.1073969566 * blue)
        val shortWave = cbrt(0.0883024619 * red + 0.2817188376 * green + 0.6299787005 * blue)

        val green_toward_red = 1.9779984951 * longWave - 2.4285922050 * mediumWave + 0.4505937099 * shortWave
        val blue_toward_yellow = 0.0259040371 * longWave + 0.7827717662 * mediumWave - 0.8086757660 * shortWave
        return green_toward_red to blue_toward_yellow
    }

    /**
     * Masks the low byte, so callers pass the colour already shifted to the wanted channel; alpha
     * is never read. Example: 0x80 gives 128/255 ≈ 0.502, which linearises to about 0.216.
     */
    private fun linearChannel(shifted: Int): Double {
        val srgb = (shifted and 0xFF) / 255.0
        return if (srgb <= 0.04045) srgb / 12.92 else ((srgb + 0.055) / 1.055).pow(2.4)
    }
}
