/*
 * Converts generation parameters between the domain model and the stored record. Colors are
 * written as "#rrggbb" strings and parsed back through DayNightColor.parseColorArgb, and the style
 * and contrast enums are written as lowercase strings. On read, unknown enum strings fall back to
 * defaults and a missing book-colors flag reads as true.
 */
package ua.fenvovan.mp.data.style.persistence

import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.GenerationContrastLevel
import ua.fenvovan.mp.domain.style.GenerationPaletteStyle

/**
 * Example: a seed of 0xFF00A0FF is masked to 0x00A0FF, printed as "a0ff" and padded to "#00a0ff".
 */
fun AppearanceStyleGenerationParams.toDto(): AppearanceStyleGenerationDto = AppearanceStyleGenerationDto(
    seedColor = seedColorArgb.toRgbHex(),
    nightSeedColor = nightSeedColorArgb?.toRgbHex(),
    paletteStyle = paletteStyle.toStorageValue(),
    contrastLevel = contrastLevel.toStorageValue(),
    generateBibleBookColors = generateBibleBookColors,
)

/**
 * The stored seed has no alpha, so the alpha of the read-back seed is whatever parseColorArgb
 * returns for a six-digit string.
 */
fun AppearanceStyleGenerationDto.toDomain(): AppearanceStyleGenerationParams = AppearanceStyleGenerationParams(
    seedColorArgb = DayNightColor.parseColorArgb(seedColor).toInt(),
    nightSeedColorArgb = nightSeedColor?.let { DayNightColor.parseColorArgb(it).toInt() },
    paletteStyle = paletteStyle.toGenerationPaletteStyle(),
    contrastLevel = contrastLevel.toGenerationContrastLevel(),
    generateBibleBookColors = generateBibleBookColors ?: true,
)

// Stores only the RGB part as "#rrggbb"; the alpha channel is dropped.
private fun Int.toRgbHex(): String = "#${(this and 0x00FFFFFF).toString(16).padStart(6, '0')}"

/**
 * Keep these strings in step with toGenerationPaletteStyle, because a value it does not match
 * reads back as TONAL_SPOT.
 */
private fun GenerationPaletteStyle.toStorageValue(): String = when (this) {
    GenerationPaletteStyle.TONAL_SPOT -> "tonal_spot"
    GenerationPaletteStyle.VIBRANT -> "vibrant"
    GenerationPaletteStyle.EXPRESSIVE -> "expressive"
    GenerationPaletteStyle.NEUTRAL -> "neutral"
    GenerationPaletteStyle.MONOCHROME -> "monochrome"
    GenerationPaletteStyle.CONTENT -> "content"
    GenerationPaletteStyle.FIDELITY -> "fidelity"
    GenerationPaletteStyle.RAINBOW -> "rainbow"
    GenerationPaletteStyle.FRUIT_SALAD -> "fruit_salad"
}

/**
 * "tonal_spot" has no branch of its own and reaches TONAL_SPOT through else, as empty or unknown
 * strings do.
 */
private fun String.toGenerationPaletteStyle(): GenerationPaletteStyle = when (this) {
    "monochrome" -> GenerationPaletteStyle.MONOCHROME
    "expressive" -> GenerationPaletteStyle.EXPRESSIVE
    "fidelity" -> GenerationPaletteStyle.FIDELITY
    "vibrant" -> GenerationPaletteStyle.VIBRANT
    "fruit_salad" -> GenerationPaletteStyle.FRUIT_SALAD
    "content" -> GenerationPaletteStyle.CONTENT
    "rainbow" -> GenerationPaletteStyle.RAINBOW
    "neutral" -> GenerationPaletteStyle.NEUTRAL
    else -> GenerationPaletteStyle.TONAL_SPOT
}

/**
 * The when is exhaustive, so adding an enum constant requires a storage string here.
 */
private fun GenerationContrastLevel.toStorageValue(): String = when (this) {
    GenerationContrastLevel.DEFAULT -> "default"
    GenerationContrastLevel.MEDIUM -> "medium"
    GenerationContrastLevel.HIGH -> "high"
}

/**
 * "default" and any unrecognized string map to DEFAULT.
 */
private fun String.toGenerationContrastLevel(): GenerationContrastLevel = when (this) {
    "medium" -> GenerationContrastLevel.MEDIUM
    "high" -> GenerationContrastLevel.HIGH
    else -> GenerationContrastLevel.DEFAULT
}
