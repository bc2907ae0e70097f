package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.InterlinearRowsSettings

/**
 * Serialization model for [InterlinearRowsSettings]. Fields missing from the
 * input fall back to the values of [InterlinearRowsSettings.DEFAULT].
 */
@Serializable
data class InterlinearRowsSettingsDto(
    @SerialName("show_explanation") val showExplanation: Boolean = InterlinearRowsSettings.DEFAULT.showExplanation,
    @SerialName("show_lexeme") val showLexeme: Boolean = InterlinearRowsSettings.DEFAULT.showLexeme,
    @SerialName("show_transliteration") val showTransliteration: Boolean = InterlinearRowsSettings.DEFAULT.showTransliteration,
    @SerialName("show_pronunciation") val showPronunciation: Boolean = InterlinearRowsSettings.DEFAULT.showPronunciation,
    @SerialName("show_short_definition") val showShortDefinition: Boolean = InterlinearRowsSettings.DEFAULT.showShortDefinition,
    @SerialName("show_strong_number") val showStrongNumber: Boolean = InterlinearRowsSettings.DEFAULT.showStrongNumber,
    @SerialName("show_morphology") val showMorphology: Boolean = InterlinearRowsSettings.DEFAULT.showMorphology,
) {
    /**
     * Builds the domain object by passing each flag through unchanged; no check or default applies
     * here, because any absent keys were already filled in during decoding.
     */
    fun toDomain(): InterlinearRowsSettings = InterlinearRowsSettings(
        showExplanation = showExplanation,
        showLexeme = showLexeme,
        showTransliteration = showTransliteration,
        showPronunciation = showPronunciation,
        showShortDefinition = showShortDefinition,
        showStrongNumber = showStrongNumber,
        showMorphology = showMorphology,
    )

    companion object {
        fun from(domain: InterlinearRowsSettings): InterlinearRowsSettingsDto = InterlinearRowsSettingsDto(
            showExplanation = domain.showExplanation,
            showLexeme = domain.showLexeme,
            showTransliteration = domain.showTransliteration,
            showPronunciation = domain.showPronunciation,
            showShortDefinition = domain.showShortDefinition,
            showStrongNumber = domain.showStrongNumber,
            showMorphology = domain.showMorphology,
        )
    }
}
