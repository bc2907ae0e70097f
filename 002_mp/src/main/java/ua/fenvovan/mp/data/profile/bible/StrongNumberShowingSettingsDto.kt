package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings

/**
 * When a key is missing from the input, its property decodes to the default shown here. For
 * example, input without show_cognates decodes with showCognates true, so any field added later
 * needs a default for such input to still decode.
 */
@Serializable
        data class StrongNumberShowingSettingsDto(
            @SerialName("show_number_itself") val showNumberItself: Boolean = true,
            @SerialName("show_morphology") val showMorphology: Boolean = false,
            @SerialName("show_lexeme") val showLexeme: Boolean = false,
            @SerialName("show_transliteration") val showTransliteration: Boolean = false,
            @SerialName("show_pronunciation") val showPronunciation: Boolean = false,
            @SerialName("show_short_definition") val showShortDefinition: Boolean = false,
            // Always written, even when equal to the default
            @EncodeDefault @SerialName("show_cognates") val showCognates: Boolean = true,
            @EncodeDefault @SerialName("show_synonyms") val showSynonyms: Boolean = true,
            @SerialName("replacement_lexicon") val replacementLexicon: String = ""
        ) {
            /**
             * Copies all nine properties across unchanged. Only the lexicon property changes name,
             * from replacementLexicon to replacementLexiconAbbreviation.
             */
            fun toDomain(): StrongNumberShowingSettings {
                return StrongNumberShowingSettings(
                    showNumberItself = showNumberItself,
                    showMorphology = showMorphology,
                    showLexeme = showLexeme,
                    showTransliteration = showTransliteration,
                    showPronunciation = showPronunciation,
                    showShortDefinition = showShortDefinition,
                    showCognates = showCognates,
                    showSynonyms = showSynonyms,
                    replacementLexiconAbbreviation = replacementLexicon
                )
            }

            companion object {
                fun from(domain: StrongNumberShowingSettings): StrongNumberShowingSettingsDto {
                    return StrongNumberShowingSettingsDto(
                        showNumberItself = domain.showNumberItself,
                        showMorphology = domain.showMorphology,
                        showLexeme = domain.showLexeme,
                        showTransliteration = domain.showTransliteration,
                        showPronunciation = domain.showPronunciation,
                        showShortDefinition = domain.showShortDefinition,
                        showCognates = domain.showCognates,
                        showSynonyms = domain.showSynonyms,
                        replacementLexicon = domain.replacementLexiconAbbreviation
                    )
                }
            }
        }
