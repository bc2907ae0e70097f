/*
 * Generates an appearance style from the user's generation parameters. A light scheme is built
 * from the day seed and a dark scheme from the resolved night seed, both with the same palette
 * style. These are mapped to interface colors with the requested panel contrast, book group colors
 * are generated from the same parameters, and the factory assembles the final style.
 */
package ua.fenvovan.mp.data.style.generation

import ua.fenvovan.mp.data.style.Material1AppearanceStyleFactory
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerator

object MaterialAppearanceStyleGenerator : AppearanceStyleGenerator {
    override fun generate(
        params: AppearanceStyleGenerationParams,
        existingCreatedAt: String,
        now: String,
    ): AppearanceStyle {
        val dayScheme = InterfaceColorsSchemeMapper.dynamicScheme(
            seedColorArgb = params.seedColorArgb,
            isDark = false,
            paletteStyle = params.paletteStyle,
        )
        // The night seed is either set explicitly or dimmed from the day seed by
        // GenerationColorMath.
        val nightScheme = InterfaceColorsSchemeMapper.dynamicScheme(
            seedColorArgb = GenerationColorMath.resolvedNightSeedColorArgb(params),
            isDark = true,
            paletteStyle = params.paletteStyle,
        )

        val interfaceColors = InterfaceColorsSchemeMapper.fromDynamicSchemes(
            dayScheme = dayScheme,
            nightScheme = nightScheme,
            panelContrastLevel = params.contrastLevel,
        )
        val booksAppearance = BibleBookGroupColorsGenerator.generateBooksAppearance(params)

        // The existing creation time and the current time are passed through unchanged, and the
        // params are stored as the style's generation source.
        return Material1AppearanceStyleFactory.createFromInterfaceColors(
            interfaceColors = interfaceColors,
            books = booksAppearance,
            createdAt = existingCreatedAt,
            now = now,
            generation = params,
        )
    }

}
