/*
 * Produces day and night foreground colors for Bible book groups in HCT. A day color either comes
 * straight from a canonical hex value or is rebuilt by shifting a reference swatch's hue offset
 * onto a style seed. Both paths feed deriveNightFromDayArgb. That function keeps the hue, mutes
 * the chroma, lifts the tone above the day tone, and searches upward for enough contrast on a
 * fixed night panel. NON_CANONICAL colors and near-achromatic colors become neutral gray. Tone and
 * chroma are clamped to fixed bands along the way.
 */
package ua.fenvovan.mp.data.style.generation

import com.materialkolor.hct.Hct
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.Material1BookGroupColors

/**
 * Bible book-group swatches for generated appearance styles.
 *
 * Night variants are derived in HCT from the day color of each category.
 */
internal object BookGroupSwatchColors {

    /**
     * Base day tones per group, all inside the day band. A seeded day tone moves 8% of the way
     * from this base toward the seed tone.
     */
    private val dayToneByGroup: Map<BibleBookGroup, Double> = mapOf(
        BibleBookGroup.PENTATEUCH to 22.0,
        BibleBookGroup.HISTORICAL_BOOKS to 26.0,
        BibleBookGroup.POETIC_BOOKS to 20.0,
        BibleBookGroup.MAJOR_PROPHETS to 24.0,
        BibleBookGroup.MINOR_PROPHETS to 28.0,
        BibleBookGroup.GOSPELS to 25.0,
        BibleBookGroup.ACTS to 21.0,
        BibleBookGroup.EPISTLES_BY_PAUL to 27.0,
        BibleBookGroup.GENERAL_EPISTLES to 19.0,
        BibleBookGroup.REVELATION to 23.0,
        BibleBookGroup.NON_CANONICAL to 24.0,
    )

    /**
     * Minimum night tone per group. The starting night tone is the larger of this and the day tone
     * plus MIN_DAY_NIGHT_TONE_DELTA, then clamped to the night band.
     */
    private val nightToneByGroup: Map<BibleBookGroup, Double> = mapOf(
        BibleBookGroup.PENTATEUCH to 61.0,
        BibleBookGroup.HISTORICAL_BOOKS to 61.0,
        BibleBookGroup.POETIC_BOOKS to 61.0,
        BibleBookGroup.MAJOR_PROPHETS to 59.0,
        BibleBookGroup.MINOR_PROPHETS to 76.0,
        BibleBookGroup.GOSPELS to 71.0,
        BibleBookGroup.ACTS to 66.0,
        BibleBookGroup.EPISTLES_BY_PAUL to 73.0,
        BibleBookGroup.GENERAL_EPISTLES to 65.0,
        BibleBookGroup.REVELATION to 69.0,
        BibleBookGroup.NON_CANONICAL to 75.0,
    )

    /**
     * The day band keeps every swatch built through clampDayTone dark.
     */
    const val MIN_DAY_TONE = 14.0
    const val MAX_DAY_TONE = 30.0

    const val MIN_NIGHT_TONE = 58.0
    const val MAX_NIGHT_TONE = 78.0

    /**
     * Chroma band for seeded day swatches. A reference chroma of 60 is raised to 72, even after
     * the boost is applied.
     */
    const val MIN_CHROMA = 72.0
    const val MAX_CHROMA = 150.0

    /** Night panel background that swatch contrast is measured against. */
    private const val NIGHT_PANEL_ARGB = 0xFF1C211E.toInt()

    /**
     * Threshold for the night tone search, on the 1 to 21 scale of contrastRatioOnNightPanel.
     */
    private const val MIN_NIGHT_CONTRAST_RATIO = 4.5
    private const val MIN_DAY_NIGHT_TONE_DELTA = 6.0

    /** Night chroma is the day chroma scaled down by this ratio, then clamped. */
    private const val NIGHT_CHROMA_MUTE_RATIO = 0.35
    private const val MIN_NIGHT_CHROMA = 8.0
    private const val MAX_NIGHT_CHROMA = 44.0

    fun material1ForegroundColors(): Map<BibleBookGroup, DayNightColor> =
        buildForegroundColors(Material1BookGroupColors.canonicalDayHex)

    /**
     * getValue throws if the map lacks any group.
     */
    fun buildForegroundColors(
        canonicalDayHex: Map<BibleBookGroup, String>,
    ): Map<BibleBookGroup, DayNightColor> =
        BibleBookGroup.entries.associateWith { group ->
            dayNightFromCanonicalDay(group, canonicalDayHex.getValue(group))
        }

    /**
     * The canonical day color is used exactly as parsed, with no clamping; only the night side is
     * derived.
     */
    fun dayNightFromCanonicalDay(group: BibleBookGroup, dayHex: String): DayNightColor {
        val dayArgb = DayNightColor.parseColorArgb(dayHex).toInt()
        return GenerationColorMath.dayNightFromArgb(dayArgb, deriveNightFromDayArgb(dayArgb, group))
    }

    /**
     * Maps reference-day group hues and chroma onto the style seed.
     */
    fun generateDayNightFromReferenceDay(
        group: BibleBookGroup,
        referenceDayHex: String,
        daySeed: Hct,
        nightSeed: Hct,
        referenceSeed: Hct,
    ): DayNightColor {
        // NON_CANONICAL ignores both hues and becomes gray. Its day tone starts from a base of 24
        // and moves slightly toward the seed tone.
        if (group == BibleBookGroup.NON_CANONICAL) {
            return neutralGray(
                dayTone = clampDayTone(lerp(24.0, daySeed.tone, 0.08)),
                nightTone = clampNightTone(lerp(nightToneFor(group), nightSeed.tone, 0.08)),
            )
        }

        val referenceDay = Hct.fromInt(DayNightColor.parseColorArgb(referenceDayHex).toInt())
        // The swatch's hue offset from the reference seed is reapplied to the day seed. For
        // example, swatch hue 150 and reference hue 140 give an offset of 10. A day seed hue of
        // 355 then yields 365, which normalizes to 5.
        val hueOffsetFromReference = referenceDay.hue - referenceSeed.hue
        val seededDayHue = normalizeHue(daySeed.hue + hueOffsetFromReference)
        // Chroma scales with how vivid the seed is relative to the reference, but only within
        // ±25%. coerceAtLeast(1.0) prevents division by zero when the reference is gray.
        val chromaBoost = (daySeed.chroma / referenceSeed.chroma.coerceAtLeast(1.0)).coerceIn(0.75, 1.25)
        val dayChroma = clampChroma(referenceDay.chroma * chromaBoost)
        // With PENTATEUCH's base of 22 and a seed tone of 72, the tone is 22 + 50 × 0.08 = 26.
        val dayTone = clampDayTone(lerp(dayToneFor(group), daySeed.tone, 0.08))
        val dayArgb = Hct.from(seededDayHue, dayChroma, dayTone).toInt()
        val nightArgb = deriveNightFromDayArgb(dayArgb, group)
        return GenerationColorMath.dayNightFromArgb(dayArgb, nightArgb)
    }

    fun nightToneFor(group: BibleBookGroup): Double = nightToneByGroup.getValue(group)
    fun dayToneFor(group: BibleBookGroup): Double = dayToneByGroup.getValue(group)

    /**
     * Derives the night color from the day color: same hue, muted chroma,
     * tone at least [MIN_DAY_NIGHT_TONE_DELTA] above the day tone.
     * Raises tone when needed so swatches hold ≥ [MIN_NIGHT_CONTRAST_RATIO] on the night panel.
     */
    fun deriveNightFromDayArgb(dayArgb: Int, group: BibleBookGroup): Int {
        val dayHct = Hct.fromInt(dayArgb)
        // Chroma below 2 carries no reliable hue, so such colors get a gray night tone instead.
        if (group == BibleBookGroup.NON_CANONICAL || dayHct.chroma < 2.0) {
            val graySafeTone = clampNightTone(
                max(nightToneFor(group), dayHct.tone + MIN_DAY_NIGHT_TONE_DELTA),
            )
            return Hct.from(0.0, 0.0, graySafeTone).toInt()
        }

        val nightChroma = nightChromaFromDay(dayHct.chroma)
        // A day tone of 26 with a group minimum of 61 gives max(61, 32) = 61. An unclamped
        // canonical day tone of 60 would give 66.
        val tonePreferred = clampNightTone(max(nightToneFor(group), dayHct.tone + MIN_DAY_NIGHT_TONE_DELTA))
        var candidateTone = tonePreferred
        // Raises the tone in steps of 0.5 until the contrast reaches 4.5. If even 78 fails, the
        // loop exits and the maximum tone is used anyway.
        while (candidateTone <= MAX_NIGHT_TONE) {
            val argb = finalizeNightArgb(dayHct.hue, nightChroma, candidateTone)
            if (contrastRatioOnNightPanel(argb) >= MIN_NIGHT_CONTRAST_RATIO) {
                return argb
            }
            candidateTone += 0.5
        }
        return finalizeNightArgb(dayHct.hue, nightChroma, MAX_NIGHT_TONE)
    }

    /** Tone can round below [MIN_NIGHT_TONE] in HCT; steps the tone up until the result reaches it. */
    private fun finalizeNightArgb(hue: Double, chroma: Double, targetTone: Double): Int {
        var tone = clampNightTone(targetTone)
        var argb = Hct.from(hue, chroma, tone).toInt()
        // The upper bound on tone ends the loop even if HCT never reports the minimum tone.
        while (Hct.fromInt(argb).tone < MIN_NIGHT_TONE && tone < MAX_NIGHT_TONE) {
            tone += 0.5
            argb = Hct.from(hue, chroma, clampNightTone(tone)).toInt()
        }
        return argb
    }

    /**
     * Day chroma 100 gives 35. Day chroma 150 gives 52.5, which is cut to 44. Day chroma 10 gives
     * 3.5, which is raised to 8.
     */
    fun nightChromaFromDay(dayChroma: Double): Double =
        (dayChroma * NIGHT_CHROMA_MUTE_RATIO).coerceIn(MIN_NIGHT_CHROMA, MAX_NIGHT_CHROMA)

    fun neutralGray(dayTone: Double, nightTone: Double): DayNightColor =
        GenerationColorMath.dayNightFromArgb(
            dayArgb = Hct.from(0.0, 0.0, clampDayTone(dayTone)).toInt(),
            nightArgb = Hct.from(0.0, 0.0, clampNightTone(nightTone)).toInt(),
        )

    fun clampDayTone(tone: Double): Double = tone.coerceIn(MIN_DAY_TONE, MAX_DAY_TONE)
    fun clampNightTone(tone: Double): Double = tone.coerceIn(MIN_NIGHT_TONE, MAX_NIGHT_TONE)
    fun clampChroma(chroma: Double): Double = chroma.coerceIn(MIN_CHROMA, MAX_CHROMA)

    /**
     * Uses the WCAG contrast formula, whose result runs from 1 (same luminance) to 21 (black
     * against white).
     */
    private fun contrastRatioOnNightPanel(foregroundArgb: Int): Double {
        val foregroundL = relativeLuminance(foregroundArgb)
        val backgroundL = relativeLuminance(NIGHT_PANEL_ARGB)
        val lighter = max(foregroundL, backgroundL)
        val darker = min(foregroundL, backgroundL)
        return (lighter + 0.05) / (darker + 0.05)
    }

    private fun relativeLuminance(argb: Int): Double {
        fun channel(c: Int): Double {
            val x = c / 255.0
            // Linearizes the sRGB channel before it is weighted by the luminance coefficients.
            return if (x <= 0.04045) x / 12.92 else ((x + 0.055) / 1.055).pow(2.4)
        }
        val r = channel((argb shr 16) and 0xFF)
        val g = channel((argb shr 8) and 0xFF)
        val b = channel(argb and 0xFF)
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /**
     * Inputs from -360 upward map into 0 to 360: -20 becomes 340 and 370 becomes 10.
     */
    private fun normalizeHue(hue: Double): Double = (hue + 360.0) % 360.0

    private fun lerp(a: Double, b: Double, t: Double): Double = a + (b - a) * t
}
