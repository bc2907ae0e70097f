/*
 * Provides the HCT color arithmetic used to generate appearance styles: blending, measuring
 * contrast, and searches that push a color over or under a contrast threshold. Contrast checks all
 * go through contrastRatio, and the searches (diluteToward, toneForReadableAccent,
 * panelFillWithinTextContrast) repeatedly build candidates with blendHct or Hct.from and test
 * them. The object holds no mutable state, only constants, so calls can come in any order. Results
 * come back as ARGB ints or as hex DayNightColor pairs made by toRgbHex.
 */
package ua.fenvovan.mp.data.style.generation

import androidx.compose.ui.graphics.Color
import com.materialkolor.hct.Hct
import ua.fenvovan.mp.common.ui.graphics.contrastRatioAgainst
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.DayNightColor

internal object GenerationColorMath {
    /** Макс. контраст фона бара относительно основного фона экрана (едва различим). */
    const val MAX_PANEL_SURFACE_CONTRAST = 1.6f
    /** Минимальный контраст акцентного цвета (кнопки, ссылки) на фоне экрана. */
    const val MIN_ACCENT_CONTRAST = 4.5f
    /** Минимальный контраст текста/иконок бара относительно итогового фона панели интерфейса. */
    const val MIN_FOREGROUND_ON_PANEL_CONTRAST = 4.5f
    /**
     * Minimum contrast for ancillary text on the panel fill, checked by
     * panelFillWithinTextContrast next to MIN_FOREGROUND_ON_PANEL_CONTRAST.
     */
    const val MIN_ANCILLARY_ON_PANEL_CONTRAST = 3.0f

    /**
     * Доля смешения автоподобранного ночного сида с приглушённым якорем;
     * явно заданный ночной сид используется как есть.
     */
    private const val AUTO_NIGHT_SEED_MUTE_BLEND = 0.65f
    /**
     * Upper bound for the anchor chroma in dimAutoAssignedNightSeed, and next to it the fixed
     * anchor tone.
     */
    private const val AUTO_NIGHT_SEED_MAX_CHROMA = 18.0
    private const val AUTO_NIGHT_SEED_TONE = 30.0

    /**
     * An explicit night seed wins; otherwise the night seed is derived from the day seed.
     */
    fun resolvedNightSeedColorArgb(params: AppearanceStyleGenerationParams): Int =
        params.nightSeedColorArgb ?: dimAutoAssignedNightSeed(params.seedColorArgb)

    fun dimAutoAssignedNightSeed(seedColorArgb: Int): Int {
        val day = Hct.fromInt(seedColorArgb)
        // The anchor keeps the seed hue, takes 40% of its chroma capped at 18, and has tone 30.
        // For example, chroma 60 gives 24, which is capped to 18, while chroma 30 gives 12.
        val anchorArgb = Hct.from(
            hue = day.hue,
            chroma = (day.chroma * 0.4).coerceAtMost(AUTO_NIGHT_SEED_MAX_CHROMA),
            tone = AUTO_NIGHT_SEED_TONE,
        ).toInt()
        // The result moves 65% of the way toward the anchor. For example, a seed tone of 70
        // becomes 70 + (30 − 70) × 0.65 = 44.
        return blendHct(seedColorArgb, anchorArgb, AUTO_NIGHT_SEED_MUTE_BLEND)
    }

    fun blendHct(aArgb: Int, bArgb: Int, ratio: Float): Int {
        // The ratio is clamped first, so out-of-range values act as 0 or 1, and those endpoints
        // return the inputs exactly without an HCT round trip.
        val t = ratio.coerceIn(0f, 1f)
        if (t <= 0f) return aArgb
        if (t >= 1f) return bArgb
        val a = Hct.fromInt(aArgb)
        val b = Hct.fromInt(bArgb)
        // Hue follows the shorter arc through lerpHue, while chroma and tone are interpolated
        // linearly.
        return Hct.from(
            hue = lerpHue(a.hue, b.hue, t),
            chroma = a.chroma + (b.chroma - a.chroma) * t,
            tone = a.tone + (b.tone - a.tone) * t,
        ).toInt()
    }

    /**
     * Подкрашивает фон в сторону основного цвета на долю [amount].
     */
    fun tintWithPrimary(
        backgroundArgb: Int,
        primaryArgb: Int,
        amount: Float,
    ): Int = blendHct(backgroundArgb, primaryArgb, amount)

    /**
     * Alpha is dropped; both halves are stored as "#rrggbb" strings.
     */
    fun dayNightFromArgb(dayArgb: Int, nightArgb: Int): DayNightColor =
        DayNightColor(toRgbHex(dayArgb), toRgbHex(nightArgb))

    /**
     * Both colors pass through toOpaqueColor before the ratio is computed with
     * contrastRatioAgainst.
     */
    fun contrastRatio(foregroundArgb: Int, backgroundArgb: Int): Float =
        toOpaqueColor(foregroundArgb).contrastRatioAgainst(toOpaqueColor(backgroundArgb))

    /**
     * Смешивает цвет с фоном, пока его контраст с фоном не станет не выше [maxContrast]
     * (двоичный поиск наименьшей доли смешения).
     */
    fun diluteToward(colorArgb: Int, backgroundArgb: Int, maxContrast: Float = MAX_PANEL_SURFACE_CONTRAST): Int {
        // A color already at or below maxContrast is returned untouched.
        if (contrastRatio(colorArgb, backgroundArgb) <= maxContrast) return colorArgb
        var lo = 0f
        var hi = 1f
        // Background is the fallback if no sampled blend meets the limit.
        var best = backgroundArgb
        // Twelve halvings narrow the blend fraction to within 1/4096. A passing candidate moves hi
        // down, so the search looks for the smallest blend that fits the limit, assuming contrast
        // falls as the blend grows.
        repeat(12) {
            val mid = (lo + hi) / 2f
            val candidate = blendHct(colorArgb, backgroundArgb, mid)
            if (contrastRatio(candidate, backgroundArgb) <= maxContrast) {
                best = candidate
                hi = mid
            } else {
                lo = mid
            }
        }
        return best
    }

    /**
     * Разбеляет фон панели к фону экрана отдельно для дневного и ночного цвета.
     */
    fun dilutePanelTowardBackground(panel: DayNightColor, background: DayNightColor): DayNightColor =
        DayNightColor(
            day = toRgbHex(
                diluteToward(
                    DayNightColor.parseColorArgb(panel.day).toInt(),
                    DayNightColor.parseColorArgb(background.day).toInt(),
                ),
            ),
            night = toRgbHex(
                diluteToward(
                    DayNightColor.parseColorArgb(panel.night).toInt(),
                    DayNightColor.parseColorArgb(background.night).toInt(),
                ),
            ),
        )

    /**
     * Доводит тон акцента до читаемого контраста с фоном экрана, сохраняя оттенок и хрому.
     */
    fun toneForReadableAccent(colorArgb: Int, backgroundArgb: Int, darken: Boolean, minContrast: Float = MIN_ACCENT_CONTRAST): Int {
        // A color that already meets minContrast is returned untouched.
        if (contrastRatio(colorArgb, backgroundArgb) >= minContrast) return colorArgb
        val base = Hct.fromInt(colorArgb)
        var tone = base.tone
        var best = colorArgb
        repeat(50) {
            // Tone moves in steps of 2 and is clamped to 0..100. For example, darkening from 60
            // tries 58, 56, and so on, and 50 steps are enough to reach either end from any start.
            tone = if (darken) (tone - 2.0).coerceAtLeast(0.0) else (tone + 2.0).coerceAtMost(100.0)
            val candidate = Hct.from(base.hue, base.chroma, tone).toInt()
            best = candidate
            if (contrastRatio(candidate, backgroundArgb) >= minContrast) return candidate
            // Once the tone hits 0 or 100 the search stops, and that extreme candidate is returned
            // even if it misses minContrast.
            if (tone <= 0.0 || tone >= 100.0) return candidate
        }
        return best
    }

    fun chroma(argb: Int): Double = Hct.fromInt(argb).chroma

    /**
     * Tone comes from the first color; hue and chroma come from the second.
     */
    fun withHueAndChromaOf(toneSourceArgb: Int, hueSourceArgb: Int): Int {
        val hueSource = Hct.fromInt(hueSourceArgb)
        val toneSource = Hct.fromInt(toneSourceArgb)
        return Hct.from(hueSource.hue, hueSource.chroma, toneSource.tone).toInt()
    }

    fun rgbHex(argb: Int): String = toRgbHex(argb)

    /**
     * Возвращает [foregroundArgb], если контраст с [backgroundArgb] ≥ [minContrast];
     * иначе — чистый белый/чёрный с наибольшим контрастом.
     */
    fun readableInk(foregroundArgb: Int, backgroundArgb: Int, minContrast: Float): Int {
        if (contrastRatio(foregroundArgb, backgroundArgb) >= minContrast) return foregroundArgb
        // If the given ink fails, black and white are compared, and black wins a tie.
        val black = 0xFF000000.toInt()
        val white = 0xFFFFFFFF.toInt()
        return if (contrastRatio(black, backgroundArgb) >= contrastRatio(white, backgroundArgb)) {
            black
        } else {
            white
        }
    }

    /**
     * Смешивает фон с [targetArgb] не более чем на [maxBlend], уменьшая долю смешения,
     * пока основной и вспомогательный текст на итоговом фоне остаются читаемыми.
     */
    fun panelFillWithinTextContrast(
        backgroundArgb: Int,
        targetArgb: Int,
        maxBlend: Float,
        foregroundArgb: Int,
        ancillaryArgb: Int,
    ): Int {
        // A fill counts as readable only if it passes both the foreground and the ancillary
        // threshold.
        fun readable(fillArgb: Int): Boolean =
            contrastRatio(foregroundArgb, fillArgb) >= MIN_FOREGROUND_ON_PANEL_CONTRAST &&
                contrastRatio(ancillaryArgb, fillArgb) >= MIN_ANCILLARY_ON_PANEL_CONTRAST

        // The full requested blend is tried first. When maxBlend is 0, this is the background
        // itself.
        val requested = blendHct(backgroundArgb, targetArgb, maxBlend)
        if (readable(requested)) return requested
        // If even the unblended background fails, it is returned as is and no search runs.
        if (!readable(backgroundArgb)) return backgroundArgb

        // A binary search over [0, maxBlend] for the largest readable fraction, where a readable
        // candidate moves lo up. Ten halvings give a step of maxBlend/1024, for example about
        // 0.00044 for 0.45.
        var lo = 0f
        var hi = maxBlend
        var best = backgroundArgb
        repeat(10) {
            val mid = (lo + hi) / 2f
            val candidate = blendHct(backgroundArgb, targetArgb, mid)
            if (readable(candidate)) {
                best = candidate
                lo = mid
            } else {
                hi = mid
            }
        }
        return best
    }

    /**
     * Widens the Int to an unsigned 32-bit Long, so an ARGB value with its top bit set keeps its
     * bit pattern.
     */
    private fun toOpaqueColor(argb: Int): Color =
        toComposeColorFromArgb(argb.toLong() and 0xFFFFFFFFL)

    private fun lerpHue(
        from: Double,
        to: Double,
        ratio: Float,
    ): Double {
        // The hue difference is wrapped into [−180, 180). For example, going from 350 to 10 gives
        // (10 − 350 + 540) % 360 − 180 = 20, and at ratio 0.5 the result is (350 + 10 + 360) % 360
        // = 0.
        var delta = (to - from + 540.0) % 360.0 - 180.0
        return (from + delta * ratio + 360.0) % 360.0
    }

    /**
     * Keeps only the low 24 bits in lowercase hex, zero-padded to six digits. For example,
     * 0xFF00A0FF gives "#00a0ff".
     */
    private fun toRgbHex(argb: Int): String =
        "#${(argb and 0xFFFFFF).toString(16).padStart(6, '0')}"
}
