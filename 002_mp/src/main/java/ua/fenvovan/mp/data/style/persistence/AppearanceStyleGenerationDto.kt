/*
 * Holds appearance style generation settings as a kotlinx-serializable record with snake_case keys
 * for persistence.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be missing when decoding; the mappers decide what null means.
 */
@Serializable
data class AppearanceStyleGenerationDto(
    @SerialName("seed_color") val seedColor: String,
    @SerialName("night_seed_color") val nightSeedColor: String? = null,
    @SerialName("palette_style") val paletteStyle: String,
    @SerialName("contrast_level") val contrastLevel: String,
    @SerialName("generate_bible_book_colors") val generateBibleBookColors: Boolean? = null,
)
