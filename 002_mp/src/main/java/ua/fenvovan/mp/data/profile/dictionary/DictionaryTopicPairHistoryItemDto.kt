/*
 * Converts a dictionary topic pair between its domain form and a serializable record stored under
 * snake_case JSON keys, copying all four strings unchanged in both directions.
 */
package ua.fenvovan.mp.data.profile.dictionary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicPair

/**
 * Every field defaults to an empty string, so JSON missing any key still decodes.
 */
@Serializable
data class DictionaryTopicPairHistoryItemDto(
    @SerialName("word_topic") val wordTopic: String = "",
    @SerialName("strong_topic") val strongTopic: String = "",
    @SerialName("word_module_abbreviation") val wordModuleAbbreviation: String = "",
    @SerialName("strong_module_abbreviation") val strongModuleAbbreviation: String = ""
) {
    companion object {
        fun from(domain: DictionaryTopicPair) = DictionaryTopicPairHistoryItemDto(
            wordTopic = domain.wordTopic,
            strongTopic = domain.strongTopic,
            wordModuleAbbreviation = domain.wordModuleAbbreviation,
            strongModuleAbbreviation = domain.strongModuleAbbreviation
        )
    }

    /**
     * Arguments are passed by position, so their order must match DictionaryTopicPair's
     * constructor.
     */
    fun toDomain() = DictionaryTopicPair(wordTopic, strongTopic, wordModuleAbbreviation, strongModuleAbbreviation)
}
