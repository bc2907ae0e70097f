/*
 * Builds the book-group appearance for a generated style. Coloring is always enabled and always
 * foreground-only. The group colors either come from the fixed Material 1 set or are regenerated
 * from the style's seeds. Regeneration takes each group's Material 1 day swatch and measures its
 * hue and chroma against a fixed reference seed. BookGroupSwatchColors then applies the same
 * offset around the style's day seed and derives a night variant from the result.
 */
package ua.fenvovan.mp.data.style.generation

import com.materialkolor.hct.Hct
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BookColoringStrategy
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.Material1BookGroupColors

/**
 * Bible book category swatches for generated appearance styles,
 * applied via [ua.fenvovan.mp.domain.style.BookColoringStrategy.FROM_STYLE_FOREGROUND_ONLY].
 */
object BibleBookGroupColorsGenerator {

    fun generateBooksAppearance(params: AppearanceStyleGenerationParams): BooksAppearance = BooksAppearance(
        bookGroupColorsEnabled = true,
        coloring = BookColoringStrategy.FROM_STYLE_FOREGROUND_ONLY,
        groupForegroundColors = if (params.generateBibleBookColors) {
            generate(params)
        } else {
            Material1BookGroupColors.foregroundColors
        },
    )

    /**
     * This is parsed once, when the object initializes, and every generate call shares it.
     */
    private val referenceSeedArgb: Int = DayNightColor.parseColorArgb(REFERENCE_SEED_HEX).toInt()

    private fun generate(params: AppearanceStyleGenerationParams): Map<BibleBookGroup, DayNightColor> {
        val daySeed = Hct.fromInt(params.seedColorArgb)
        val nightSeed = Hct.fromInt(GenerationColorMath.resolvedNightSeedColorArgb(params))
        val referenceSeed = Hct.fromInt(referenceSeedArgb)
        val referenceSwatches = Material1BookGroupColors.canonicalDayHex
        // Every group entry is covered, so getValue throws if the canonical day map lacks a group.
        return BibleBookGroup.entries.associateWith { group ->
            BookGroupSwatchColors.generateDayNightFromReferenceDay(
                group = group,
                referenceDayHex = referenceSwatches.getValue(group),
                daySeed = daySeed,
                nightSeed = nightSeed,
                referenceSeed = referenceSeed,
            )
        }
    }

    // Seed the Material 1 book-group day swatches are measured against.
    private const val REFERENCE_SEED_HEX = "#48684a"
}
