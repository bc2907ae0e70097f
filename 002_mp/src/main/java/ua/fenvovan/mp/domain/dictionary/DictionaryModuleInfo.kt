/*
 * Holds the parsed INFO settings of a dictionary module: shared module fields live in a
 * CommonModuleInfo and the rest are dictionary-specific. fromInfoValues builds an instance from an
 * INFO key/value map. It hands the common fields, the type and the matching type to their own
 * parsers and copies the other keys as raw strings. The secondary constructor accepts the common
 * fields flat, and the forwarding getters expose them flat again, so callers rarely need to touch
 * common directly.
 */
package ua.fenvovan.mp.domain.dictionary

import ua.fenvovan.mp.domain.module.CommonModuleInfo

/**
 * The generated equals, hashCode, toString and copy use only the primary-constructor properties.
 * The forwarding getters are therefore covered only through common, and copy must be given a new
 * common to change any of them.
 */
data class DictionaryModuleInfo(
    val common: CommonModuleInfo,
    // Parsed from INFO.type
    val type: DictionaryType = DictionaryType.STRONG_LEXICON,
    // Raw INFO.articles_language value, trimmed; blank means the module language applies.
    val articlesLanguage: String = "",
    // Raw INFO.default_topic value.
    val defaultTopic: String = "",
    // Parsed from INFO.standard_form_matching_type.
    val standardFormMatchingType: DictionaryStandardFormMatchingType =
        DictionaryStandardFormMatchingType.NORMALIZED_FORM_2,
    // Raw INFO.morphology_topic_reference value.
    val morphologyTopicReference: String = "",
    // Raw INFO.cognate_strong_numbers_info value.
    val cognateStrongNumbersInfo: String = "",
    // Raw INFO.synonymous_strong_numbers_info value.
    val synonymousStrongNumbersInfo: String = ""
) {

    /**
     * Wraps the flat common arguments in a new CommonModuleInfo. Its defaults match the primary
     * constructor's, so omitting type still gives STRONG_LEXICON and omitting
     * standardFormMatchingType still gives NORMALIZED_FORM_2.
     */
    constructor(
        abbreviation: String,
        description: String = "",
        detailedInfo: String = "",
        language: String = "",
        versificationId: String? = null,
        type: DictionaryType = DictionaryType.STRONG_LEXICON,
        articlesLanguage: String = "",
        defaultTopic: String = "",
        standardFormMatchingType: DictionaryStandardFormMatchingType = DictionaryStandardFormMatchingType.NORMALIZED_FORM_2,
        morphologyTopicReference: String = "",
        cognateStrongNumbersInfo: String = "",
        synonymousStrongNumbersInfo: String = ""
    ) : this(
        common = CommonModuleInfo(
            abbreviation = abbreviation,
            description = description,
            detailedInfo = detailedInfo,
            language = language,
            versificationId = versificationId
        ),
        type = type,
        articlesLanguage = articlesLanguage,
        defaultTopic = defaultTopic,
        standardFormMatchingType = standardFormMatchingType,
        morphologyTopicReference = morphologyTopicReference,
        cognateStrongNumbersInfo = cognateStrongNumbersInfo,
        synonymousStrongNumbersInfo = synonymousStrongNumbersInfo
    )

    /**
     * These read through to common on every access and store nothing themselves.
     */
    val abbreviation: String get() = common.abbreviation
    val description: String get() = common.description
    val detailedInfo: String get() = common.detailedInfo
    val language: String get() = common.language
    val versificationId: String? get() = common.versificationId
    val hyperlinkLanguages: List<String> get() = common.hyperlinkLanguages

    /**
     * Falls back only when the value is blank: articlesLanguage "" or "  " with language "uk"
     * gives "uk", while "en" gives "en" whatever the language is.
     */
    val effectiveArticlesLanguage: String
        get() = articlesLanguage.ifBlank { language }

    companion object {
        /**
         * Key names that fromInfoValues reads directly from the INFO map.
         */
        const val INFO_ARTICLES_LANGUAGE = "articles_language"
        const val INFO_DEFAULT_TOPIC = "default_topic"
        const val INFO_MORPHOLOGY_TOPIC_REFERENCE = "morphology_topic_reference"
        const val INFO_COGNATE_STRONG_NUMBERS_INFO = "cognate_strong_numbers_info"
        const val INFO_SYNONYMOUS_STRONG_NUMBERS_INFO = "synonymous_strong_numbers_info"

        /**
         * A missing key becomes an empty string. Only articles_language is trimmed, so the other
         * raw values keep any surrounding whitespace.
         */
        fun fromInfoValues(
            abbreviation: String,
            values: Map<String, String>
        ): DictionaryModuleInfo =
            DictionaryModuleInfo(
                common = CommonModuleInfo.fromInfoValues(abbreviation, values),
                type = DictionaryType.fromInfoValues(values),
                articlesLanguage = values[INFO_ARTICLES_LANGUAGE].orEmpty().trim(),
                defaultTopic = values[INFO_DEFAULT_TOPIC].orEmpty(),
                standardFormMatchingType = DictionaryStandardFormMatchingType.fromInfoValues(values),
                morphologyTopicReference = values[INFO_MORPHOLOGY_TOPIC_REFERENCE].orEmpty(),
                cognateStrongNumbersInfo = values[INFO_COGNATE_STRONG_NUMBERS_INFO].orEmpty(),
                synonymousStrongNumbersInfo = values[INFO_SYNONYMOUS_STRONG_NUMBERS_INFO].orEmpty()
            )
    }
}
