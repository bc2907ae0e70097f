/*
 * Turns a light and a dark material dynamic scheme into the app's InterfaceColors. dynamicScheme
 * builds a scheme for the chosen palette style from a seed. fromDynamicSchemes reads scheme roles
 * through the extension properties below and re-tones primary so it stays readable on the
 * background. It then fills the panel according to the contrast level and derives the selection
 * colors. Each value is computed separately for day and night with GenerationColorMath and stored
 * as a hex pair. The assembled colors are passed through SelectionColorsAdjuster before being
 * returned.
 */
package ua.fenvovan.mp.data.style.generation

import com.materialkolor.dynamiccolor.MaterialDynamicColors
import com.materialkolor.hct.Hct
import com.materialkolor.scheme.DynamicScheme
import com.materialkolor.scheme.SchemeContent
import com.materialkolor.scheme.SchemeExpressive
import com.materialkolor.scheme.SchemeFidelity
import com.materialkolor.scheme.SchemeFruitSalad
import com.materialkolor.scheme.SchemeMonochrome
import com.materialkolor.scheme.SchemeNeutral
import com.materialkolor.scheme.SchemeRainbow
import com.materialkolor.scheme.SchemeTonalSpot
import com.materialkolor.scheme.SchemeVibrant
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.GenerationContrastLevel
import ua.fenvovan.mp.domain.style.GenerationPaletteStyle
import ua.fenvovan.mp.domain.style.InterfaceColors

// Scheme roles as ARGB, read through the material-color-utilities role table.
private val materialDynamicColors = MaterialDynamicColors()
/**
 * Each read calls getArgb on the scheme again; nothing is cached.
 */
private val DynamicScheme.background: Int get() = materialDynamicColors.background().getArgb(this)
private val DynamicScheme.surface: Int get() = materialDynamicColors.surface().getArgb(this)
private val DynamicScheme.surfaceVariant: Int get() = materialDynamicColors.surfaceVariant().getArgb(this)
private val DynamicScheme.onSurface: Int get() = materialDynamicColors.onSurface().getArgb(this)
private val DynamicScheme.onSurfaceVariant: Int get() = materialDynamicColors.onSurfaceVariant().getArgb(this)
private val DynamicScheme.outlineVariant: Int get() = materialDynamicColors.outlineVariant().getArgb(this)
private val DynamicScheme.primary: Int get() = materialDynamicColors.primary().getArgb(this)
private val DynamicScheme.onPrimary: Int get() = materialDynamicColors.onPrimary().getArgb(this)
private val DynamicScheme.secondary: Int get() = materialDynamicColors.secondary().getArgb(this)
private val DynamicScheme.error: Int get() = materialDynamicColors.error().getArgb(this)
private val DynamicScheme.onError: Int get() = materialDynamicColors.onError().getArgb(this)

internal object InterfaceColorsSchemeMapper {
    /** Доля подкраски фона экрана основным цветом для фона выделения. */
    private const val SELECTION_BACKGROUND_TINT = 0.12f
    // Chroma floor applied to the selection foreground by vividSelectionAccent; the constant below
    // is the chroma under which a primary is left alone.
    private const val MIN_SELECTION_FOREGROUND_CHROMA = 56.0
    private const val MIN_HUE_BEARING_CHROMA = 8.0

    fun fromDynamicSchemes(
        dayScheme: DynamicScheme,
        nightScheme: DynamicScheme,
        panelContrastLevel: GenerationContrastLevel,
    ): InterfaceColors {
        val dayBackground = dayScheme.background
        val nightBackground = nightScheme.background
        // The day scheme is built light, so its primary is pushed darker until it is readable on
        // the background. The night scheme is dark, so its primary is pushed lighter.
        val dayPrimary = GenerationColorMath.toneForReadableAccent(
            dayScheme.primary,
            dayBackground,
            darken = true,
        )
        val nightPrimary = GenerationColorMath.toneForReadableAccent(
            nightScheme.primary,
            nightBackground,
            darken = false,
        )

        val dayForeground = dayScheme.onSurface
        val nightForeground = nightScheme.onSurface
        val dayAncillary = dayScheme.onSurfaceVariant
        val nightAncillary = nightScheme.onSurfaceVariant

        // The panel fill depends on panelContrastLevel but is limited by the readability of
        // onSurface and onSurfaceVariant text on it.
        val panel = panelBackground(
            dayBackground = dayBackground,
            nightBackground = nightBackground,
            daySurface = dayScheme.surface,
            nightSurface = nightScheme.surface,
            daySurfaceVariant = dayScheme.surfaceVariant,
            nightSurfaceVariant = nightScheme.surfaceVariant,
            dayForeground = dayForeground,
            nightForeground = nightForeground,
            dayAncillary = dayAncillary,
            nightAncillary = nightAncillary,
            panelContrastLevel = panelContrastLevel,
        )

        val colors = InterfaceColors(
            backgroundColor = GenerationColorMath.dayNightFromArgb(dayBackground, nightBackground),
            // Фон панели и фон навигационной панели совпадают.
            panelBackgroundColor = panel,
            balloonBackgroundColor = panel,
            foregroundColor = GenerationColorMath.dayNightFromArgb(dayForeground, nightForeground),
            ancillaryTextColor = GenerationColorMath.dayNightFromArgb(dayAncillary, nightAncillary),
            separatorColor = GenerationColorMath.dayNightFromArgb(dayScheme.outlineVariant, nightScheme.outlineVariant),
            primaryActionBackgroundColor = GenerationColorMath.dayNightFromArgb(dayPrimary, nightPrimary),
            primaryActionForegroundColor = GenerationColorMath.dayNightFromArgb(
                GenerationColorMath.readableInk(dayScheme.onPrimary, dayPrimary, 4.5f),
                GenerationColorMath.readableInk(nightScheme.onPrimary, nightPrimary, 4.5f),
            ),
            hyperlinkColor = GenerationColorMath.dayNightFromArgb(dayScheme.secondary, nightScheme.secondary),
            selectionForegroundColor = GenerationColorMath.dayNightFromArgb(
                vividSelectionAccent(dayPrimary),
                vividSelectionAccent(nightPrimary),
            ),
            selectionBackgroundColor = selectionBackground(
                dayBackground,
                nightBackground,
                dayPrimary,
                nightPrimary,
            ),
            secondaryActionForegroundColor = GenerationColorMath.dayNightFromArgb(dayScheme.onSurface, nightScheme.onSurface),
            destructiveActionBackgroundColor = GenerationColorMath.dayNightFromArgb(dayScheme.error, nightScheme.error),
            destructiveActionForegroundColor = GenerationColorMath.dayNightFromArgb(dayScheme.onError, nightScheme.onError),
        )

        // Цвета выделения окончательно корректируются отдельным шагом.
        return SelectionColorsAdjuster.adjust(colors)
    }

    fun dynamicScheme(
        seedColorArgb: Int,
        isDark: Boolean,
        paletteStyle: GenerationPaletteStyle,
    ): DynamicScheme {
        val sourceColorHct = Hct.fromInt(seedColorArgb)
        // Scheme contrast is fixed at the library's standard level 0.0 for every style.
        // panelContrastLevel affects only the panel fill.
        val contrastLevel = 0.0
        // The when is exhaustive over GenerationPaletteStyle, so adding a style without a branch
        // will not compile.
        return when (paletteStyle) {
            GenerationPaletteStyle.TONAL_SPOT -> SchemeTonalSpot(sourceColorHct, isDark, contrastLevel)
            GenerationPaletteStyle.VIBRANT -> SchemeVibrant(sourceColorHct, isDark, contrastLevel)
            GenerationPaletteStyle.EXPRESSIVE -> SchemeExpressive(sourceColorHct, isDark, contrastLevel)
            GenerationPaletteStyle.NEUTRAL -> SchemeNeutral(sourceColorHct, isDark, contrastLevel)
            GenerationPaletteStyle.MONOCHROME -> SchemeMonochrome(sourceColorHct, isDark, contrastLevel)
            GenerationPaletteStyle.CONTENT -> SchemeContent(sourceColorHct, isDark, contrastLevel)
            GenerationPaletteStyle.FIDELITY -> SchemeFidelity(sourceColorHct, isDark, contrastLevel)
            GenerationPaletteStyle.RAINBOW -> SchemeRainbow(sourceColorHct, isDark, contrastLevel)
            GenerationPaletteStyle.FRUIT_SALAD -> SchemeFruitSalad(sourceColorHct, isDark, contrastLevel)
        }
    }

    private fun panelBackground(
        dayBackground: Int,
        nightBackground: Int,
        daySurface: Int,
        nightSurface: Int,
        daySurfaceVariant: Int,
        nightSurfaceVariant: Int,
        dayForeground: Int,
        nightForeground: Int,
        dayAncillary: Int,
        nightAncillary: Int,
        panelContrastLevel: GenerationContrastLevel,
    ): DayNightColor {
        // DEFAULT has maxBlend 0, so the panel equals the screen background. MEDIUM blends up to
        // 45% toward surface, and HIGH up to 55% toward surfaceVariant, each reduced if text would
        // become unreadable.
        val (dayTarget, nightTarget, maxBlend) = when (panelContrastLevel) {
            GenerationContrastLevel.DEFAULT -> Triple(dayBackground, nightBackground, 0f)
            GenerationContrastLevel.MEDIUM -> Triple(daySurface, nightSurface, 0.45f)
            GenerationContrastLevel.HIGH -> Triple(daySurfaceVariant, nightSurfaceVariant, 0.55f)
        }
        return GenerationColorMath.dayNightFromArgb(
            GenerationColorMath.panelFillWithinTextContrast(
                backgroundArgb = dayBackground,
                targetArgb = dayTarget,
                maxBlend = maxBlend,
                foregroundArgb = dayForeground,
                ancillaryArgb = dayAncillary,
            ),
            GenerationColorMath.panelFillWithinTextContrast(
                backgroundArgb = nightBackground,
                targetArgb = nightTarget,
                maxBlend = maxBlend,
                foregroundArgb = nightForeground,
                ancillaryArgb = nightAncillary,
            ),
        )
    }

    /**
     * Поднимает хрому основного цвета до [MIN_SELECTION_FOREGROUND_CHROMA], сохраняя оттенок и тон.
     * Почти серые цвета (хрома ниже [MIN_HUE_BEARING_CHROMA]) и уже достаточно насыщенные
     * возвращаются без изменений.
     */
    private fun vividSelectionAccent(primaryArgb: Int): Int {
        val primary = Hct.fromInt(primaryArgb)
        // For example, a chroma of 5 (nearly gray) or 70 is returned unchanged, while a chroma of
        // 30 is raised to 56.
        if (primary.chroma < MIN_HUE_BEARING_CHROMA || primary.chroma >= MIN_SELECTION_FOREGROUND_CHROMA) {
            return primaryArgb
        }
        return Hct.from(
            hue = primary.hue,
            chroma = MIN_SELECTION_FOREGROUND_CHROMA,
            tone = primary.tone,
        ).toInt()
    }

    /**
     * Фон выделения: фон экрана, слегка подкрашенный основным цветом.
     */
    private fun selectionBackground(
        dayBackground: Int,
        nightBackground: Int,
        dayPrimary: Int,
        nightPrimary: Int,
    ): DayNightColor = GenerationColorMath.dayNightFromArgb(
        GenerationColorMath.tintWithPrimary(dayBackground, dayPrimary, SELECTION_BACKGROUND_TINT),
        GenerationColorMath.tintWithPrimary(nightBackground, nightPrimary, SELECTION_BACKGROUND_TINT),
    )
}
