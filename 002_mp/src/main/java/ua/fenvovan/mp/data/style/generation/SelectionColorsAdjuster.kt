/*
 * Rewrites the selection foreground and background of an interface palette so they pass the
 * distinctness and visibility checks in SelectionColorContrast. Day and night are each resolved to
 * ARGB and tested, and a passing pair is kept. A failing pair is replaced by a search over tone
 * variants of both colors: candidates that fail the hard checks are skipped, and the rest are
 * scored by tone distance plus a penalty per missed contrast target. The lowest-scoring pair is
 * written back as hex strings, and the two modes are merged into one copy of the palette.
 */
package ua.fenvovan.mp.data.style.generation

import com.materialkolor.hct.Hct
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.domain.style.SelectionColorContrast
import kotlin.math.abs
import kotlin.math.min

/**
 * Adjusts authored interface selection colors so selected text stays distinct from
 * normal text and its highlight stays visible on the page. Day and night colors are
 * adjusted independently.
 *
 * Variant generation starts with the authored color, then steps tone only while
 * hue and chroma are held fixed, so the adjusted colors stay close to the authored ones.
 *
 * Colors that already pass the checks are returned unchanged; adjustment runs only
 * when they fail.
 */
object SelectionColorsAdjuster {

    /**
     * Only the two selection fields are replaced; every other field of the palette is copied
     * through as it was.
     */
    fun adjust(colors: InterfaceColors): InterfaceColors {
        val day = adjust(colors, useNightMode = false)
        val night = adjust(colors, useNightMode = true)
        return colors.copy(
            selectionForegroundColor = DayNightColor(day.selectionForeground, night.selectionForeground),
            selectionBackgroundColor = DayNightColor(day.selectionBackground, night.selectionBackground),
        )
    }

    /**
     * The authored strings are kept so that a color left unchanged can be returned in exactly the
     * form it was written.
     */
    private fun adjust(colors: InterfaceColors, useNightMode: Boolean): SelectionPair {
        val authored = SelectionPair(
            selectionForeground = colors.selectionForegroundColor.resolve(useNightMode),
            selectionBackground = colors.selectionBackgroundColor.resolve(useNightMode),
        )
        val foreground = colors.foregroundColor.argb(useNightMode)
        val background = colors.backgroundColor.argb(useNightMode)
        val authoredSelectionForeground = colors.selectionForegroundColor.argb(useNightMode)
        val authoredSelectionBackground = colors.selectionBackgroundColor.argb(useNightMode)

        if (passes(authoredSelectionForeground, authoredSelectionBackground, foreground, background)) {
            return authored
        }

        // Each soft target is capped at what the authored pair already achieves. For example, an
        // authored ratio of 2.1 gives a target of 2.1, while 5.0 gives 3.0, so a low-contrast
        // theme is not pushed far from its design.
        val requestedForegroundContrast = min(
            MIN_SELECTION_FOREGROUND_ON_BACKGROUND_CONTRAST,
            SelectionColorContrast.contrastRatio(authoredSelectionForeground, background),
        )
        val requestedBackgroundContrast = min(
            MIN_FOREGROUND_ON_FILL_CONTRAST,
            SelectionColorContrast.contrastRatio(foreground, authoredSelectionBackground),
        )
        val requestedForegroundOnFillContrast = min(
            MIN_FOREGROUND_ON_FILL_CONTRAST,
            SelectionColorContrast.contrastRatio(authoredSelectionForeground, authoredSelectionBackground),
        )

        // Each list holds 102 entries: the authored color plus tones 0 through 100.
        val foregroundCandidates = toneVariants(authoredSelectionForeground)
        val backgroundCandidates = toneVariants(authoredSelectionBackground)

        // Minimise the tone distance from the authored colors, with a fixed penalty
        // for every contrast target that a candidate pair misses.
        var bestForeground: ToneVariant? = null
        var bestBackground: ToneVariant? = null
        // Tone distances add up to at most 200, which is below one PREFERENCE_PENALTY. So a pair
        // that misses fewer contrast targets always beats one that misses more, and tone distance
        // only breaks ties.
        var bestScore = Double.MAX_VALUE

        for (foregroundVariant in foregroundCandidates) {
            if (!SelectionColorContrast.isSelectionForegroundDistinct(foregroundVariant.argb, foreground)) continue
            val foregroundScore = foregroundVariant.toneDistance +
                penaltyBelow(foregroundVariant.argb, background, requestedForegroundContrast)
            // Costs only grow from here, so this foreground cannot beat the current best.
            if (foregroundScore >= bestScore) continue

            for (backgroundVariant in backgroundCandidates) {
                // Distinctness and visibility are hard filters, so candidates that fail them are
                // never scored. The contrast targets below only add penalties.
                if (!SelectionColorContrast.isSelectionBackgroundVisible(backgroundVariant.argb, background)) continue

                var score = foregroundScore + backgroundVariant.toneDistance
                score += penaltyBelow(foreground, backgroundVariant.argb, requestedBackgroundContrast)
                score += penaltyBelow(
                    foregroundVariant.argb,
                    backgroundVariant.argb,
                    requestedForegroundOnFillContrast,
                )
                // This fixed floor of 3.0 applies on top of the capped target above. When the
                // authored pair is below 3.0, missing both costs two penalties.
                score += penaltyBelow(
                    foregroundVariant.argb,
                    backgroundVariant.argb,
                    MIN_SELECTION_FOREGROUND_ON_FILL_CONTRAST,
                )

                if (score < bestScore) {
                    bestScore = score
                    bestForeground = foregroundVariant
                    bestBackground = backgroundVariant
                }
            }
        }

        // If no variant survives the hard filters, the best pair stays null and the authored pair
        // is returned unchanged.
        val fixedForeground = bestForeground ?: return authored
        val fixedBackground = bestBackground ?: return authored
        return SelectionPair(
            selectionForeground = fixedForeground.hexOr(authoredSelectionForeground, authored.selectionForeground),
            selectionBackground = fixedBackground.hexOr(authoredSelectionBackground, authored.selectionBackground),
        )
    }

    private fun passes(selectionForeground: Int, selectionBackground: Int, foreground: Int, background: Int): Boolean =
        SelectionColorContrast.isSelectionForegroundDistinct(selectionForeground, foreground) &&
            SelectionColorContrast.isSelectionBackgroundVisible(selectionBackground, background)

    /**
     * The result is either 0 or exactly one PREFERENCE_PENALTY, however far the ratio falls short.
     */
    private fun penaltyBelow(first: Int, second: Int, minContrast: Float): Double =
        if (SelectionColorContrast.contrastRatio(first, second) >= minContrast) 0.0 else PREFERENCE_PENALTY

    /**
     * The authored [argb] followed by tone-only variants for tones 0..100, preserving hue and chroma.
     */
    private fun toneVariants(argb: Int): List<ToneVariant> {
        val hct = Hct.fromInt(argb)
        val variants = ArrayList<ToneVariant>(11)
        variants += ToneVariant(argb = argb, toneDistance = 0.0)
        // The authored tone is usually fractional, so it rarely matches a whole-number tone.
        // Listing the authored entry first at distance 0 keeps the exact original available.
        for (tone in 0..100) {
            val candidate = Hct.from(hct.hue, hct.chroma, tone.toDouble()).toInt()
            variants += ToneVariant(argb = candidate, toneDistance = abs(tone - hct.tone))
        }
        return variants
    }

    private fun DayNightColor.argb(useNightMode: Boolean): Int = resolveArgb(useNightMode).toInt()

    private data class SelectionPair(val selectionForeground: String, val selectionBackground: String)

    private data class ToneVariant(val argb: Int, val toneDistance: Double) {
        // A new color is written as lowercase #rrggbb with alpha dropped, and padStart keeps six
        // digits. For example, 0xFF00000F becomes #00000f.
        fun hexOr(authoredArgb: Int, authoredHex: String): String =
            if (argb == authoredArgb) authoredHex else "#" + (argb and 0xFFFFFF).toString(16).padStart(6, '0')
    }

    /**
     * The 4.5 target serves two checks: normal foreground on the selection fill, and selection
     * foreground on the selection fill.
     */
    private const val MIN_FOREGROUND_ON_FILL_CONTRAST = 4.5f
    private const val MIN_SELECTION_FOREGROUND_ON_FILL_CONTRAST = 3.0f
    private const val MIN_SELECTION_FOREGROUND_ON_BACKGROUND_CONTRAST = 3.0f
    private const val PREFERENCE_PENALTY = 1_000.0
}
