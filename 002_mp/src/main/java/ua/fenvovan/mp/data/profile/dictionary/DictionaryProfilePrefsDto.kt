package ua.fenvovan.mp.data.profile.dictionary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryProfileContent

/**
 * Every property has a default, so when a key is absent the decoder fills in an empty string, an
 * empty map, false or a default nested DTO rather than failing.
 */
@Serializable
@Suppress("LongParameterList")
data class DictionaryProfilePrefsDto(
    @SerialName("current_dictionary_abbreviation")
    val currentDictionaryAbbreviation: String = "",
    @SerialName("preferred_dictionaries_by_language")
    val preferredDictionariesByLanguage: Map<String, String> = emptyMap(),
    @SerialName("current_lexicon_abbreviation")
    val currentLexiconAbbreviation: String = "",
    @SerialName("favorite_topics_by_module")
    val favoriteTopicsByModule: Map<String, List<String>> = emptyMap(),
    val search: DictionarySearchPreferencesDto = DictionarySearchPreferencesDto(),
    @SerialName("topic_lookup")
    val topicLookup: DictionaryTopicLookupPreferencesDto = DictionaryTopicLookupPreferencesDto(),
    @SerialName("strong_usage")
    val strongUsage: StrongNumberUsagePreferencesDto = StrongNumberUsagePreferencesDto(),
    @SerialName("copying_tapped_word_to_clipboard")
    val copyingTappedWordToClipboard: Boolean = false,
    @SerialName("auto_marking_selected_as_preferred")
    val autoMarkingSelectedAsPreferred: Boolean = false,
) {
    fun toDomain(): DictionaryProfileContent = DictionaryProfileContent(
        currentDictionaryAbbreviation = currentDictionaryAbbreviation,
        preferredDictionariesByLanguage = preferredDictionariesByLanguage,
        currentLexiconAbbreviation = currentLexiconAbbreviation,
        favoriteTopicsByModule = favoriteTopicsByModule,
        search = search.toDomain(),
        topicLookup = topicLookup.toDomain(),
        strongUsage = strongUsage.toDomain(),
        copyingTappedWordToClipboard = copyingTappedWordToClipboard,
        autoMarkingSelectedAsPreferred = autoMarkingSelectedAsPreferred,
    )

    companion object {
        fun from(domain: DictionaryProfileContent): DictionaryProfilePrefsDto = DictionaryProfilePrefsDto(
            currentDictionaryAbbreviation = domain.currentDictionaryAbbreviation,
            preferredDictionariesByLanguage = domain.preferredDictionariesByLanguage,
            currentLexiconAbbreviation = domain.currentLexiconAbbreviation,
            favoriteTopicsByModule = domain.favoriteTopicsByModule,
            search = DictionarySearchPreferencesDto.from(domain.search),
            topicLookup = DictionaryTopicLookupPreferencesDto.from(domain.topicLookup),
            strongUsage = StrongNumberUsagePreferencesDto.from(domain.strongUsage),
            copyingTappedWordToClipboard = domain.copyingTappedWordToClipboard,
            autoMarkingSelectedAsPreferred = domain.autoMarkingSelectedAsPreferred,
        )
    }
}
