package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageSource

@Serializable
enum class WordUsageSourceDto {
    /**
     * Encoded data holds these SerialName strings, not the Kotlin names, so constants can be
     * renamed freely but changing a string makes earlier encoded values fail to decode.
     */
    @SerialName("strong_numbers")
    STRONG_NUMBERS,
    @SerialName("translation_words")
    TRANSLATION_WORDS;

    fun toDomain() = when (this) {
        STRONG_NUMBERS -> WordUsageSource.STRONG_NUMBERS
        TRANSLATION_WORDS -> WordUsageSource.TRANSLATION_WORDS
    }

    companion object {
        fun from(domain: WordUsageSource) = when (domain) {
            WordUsageSource.STRONG_NUMBERS -> STRONG_NUMBERS
            WordUsageSource.TRANSLATION_WORDS -> TRANSLATION_WORDS
        }
    }
}
