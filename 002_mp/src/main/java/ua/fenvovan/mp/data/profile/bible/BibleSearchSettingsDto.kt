package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BibleSearchSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings

/**
 * Every property has a default, so data missing any key still decodes. The two nullable accent
 * flags use EncodeDefault NEVER, so a null value is left out of the encoded output and is never
 * written as an explicit null.
 */
@Serializable
data class BibleSearchSettingsDto(
    @SerialName("max_num_verses_between_sought_words")
    val maxNumVersesBetweenSoughtWords: Int = 0,

    @SerialName("whole_words_search")
    val wholeWordsSearch: Boolean = false,

    @SerialName("words_in_arbitrary_order")
    val wordsInArbitraryOrder: Boolean = true,

    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("match_accents")
    val matchAccents: Boolean? = null,

    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("ignoring_accents")
    val ignoringAccents: Boolean? = null,

    @SerialName("case_sensitive_search")
    val caseSensitiveSearch: Boolean = false,

    @SerialName("distinguishing_quote_and_dash_types")
    val distinguishingQuoteAndDashTypes: Boolean = false,

    @SerialName("in_words_of_jesus")
    val inWordsOfJesus: Boolean = false,

    @SerialName("in_inserted_words")
    val inInsertedWords: Boolean = false,

    @SerialName("word_highlights")
    val wordHighlights: Boolean = false,

    @SerialName("show_results_with_jesus_and_inserted_markup")
    val showResultsWithJesusAndInsertedMarkup: Boolean = true,

    @SerialName("show_results_with_strong_numbers")
    val showResultsWithStrongNumbers: Boolean = false,

    @SerialName("single_occurrence_of_every_hit_verse")
    val singleOccurrenceOfEveryHitVerse: Boolean = false,

    @SerialName("show_strong_numbers_in_all_words")
    val showStrongNumbersInAllWords: Boolean = false,

    @SerialName("show_strong_number_itself")
    val showStrongNumberItself: Boolean = true,

    @SerialName("show_strong_number_morphology")
    val showStrongNumberMorphology: Boolean = false,

    @SerialName("show_strong_number_lexeme")
    val showStrongNumberLexeme: Boolean = false,

    @SerialName("show_strong_number_transliteration")
    val showStrongNumberTransliteration: Boolean = false,

    @SerialName("show_strong_number_pronunciation")
    val showStrongNumberPronunciation: Boolean = false,

    @SerialName("show_strong_number_short_definition")
    val showStrongNumberShortDefinition: Boolean = false,
) {

    // Resolution example for matchAccents: match_accents=true with ignoring_accents=true gives
    // true, because the newer key wins. Only ignoring_accents=true gives false, and only
    // ignoring_accents=false gives true. Neither key gives false. The Strong-number display flags
    // are dropped here, so read them separately if they are needed.
    fun toDomain(): BibleSearchSettings = BibleSearchSettings(
        maxNumVersesBetweenSoughtWords = maxNumVersesBetweenSoughtWords,
        wholeWordsSearch = wholeWordsSearch,
        wordsInArbitraryOrder = wordsInArbitraryOrder,
        // Falls back to the inverted older "ignoring accents" flag when "match accents" is absent
        matchAccents = matchAccents ?: ignoringAccents?.not() ?: false,
        caseSensitiveSearch = caseSensitiveSearch,
        distinguishingQuoteAndDashTypes = distinguishingQuoteAndDashTypes,
        inWordsOfJesus = inWordsOfJesus,
        inInsertedWords = inInsertedWords,
        wordHighlights = wordHighlights,
        showResultsWithJesusAndInsertedMarkup = showResultsWithJesusAndInsertedMarkup,
        showResultsWithStrongNumbers = showResultsWithStrongNumbers,
        singleOccurrenceOfEveryHitVerse = singleOccurrenceOfEveryHitVerse,
        showStrongNumbersInAllWords = showStrongNumbersInAllWords,
    )

    companion object {

        // ignoringAccents is never set here, so it stays null and is omitted, and only
        // match_accents reaches storage. If strongNumberShowing is omitted, the flags from
        // StrongNumberShowingSettings.DEFAULT are written in place of any values already stored.
        // Pass the current settings to keep them across a save.
        fun from(
            domain: BibleSearchSettings,
            strongNumberShowing: StrongNumberShowingSettings = StrongNumberShowingSettings.DEFAULT,
        ): BibleSearchSettingsDto = BibleSearchSettingsDto(
            maxNumVersesBetweenSoughtWords = domain.maxNumVersesBetweenSoughtWords,
            wholeWordsSearch = domain.wholeWordsSearch,
            wordsInArbitraryOrder = domain.wordsInArbitraryOrder,
            matchAccents = domain.matchAccents,
            caseSensitiveSearch = domain.caseSensitiveSearch,
            distinguishingQuoteAndDashTypes = domain.distinguishingQuoteAndDashTypes,
            inWordsOfJesus = domain.inWordsOfJesus,
            inInsertedWords = domain.inInsertedWords,
            wordHighlights = domain.wordHighlights,
            showResultsWithJesusAndInsertedMarkup = domain.showResultsWithJesusAndInsertedMarkup,
            showResultsWithStrongNumbers = domain.showResultsWithStrongNumbers,
            singleOccurrenceOfEveryHitVerse = domain.singleOccurrenceOfEveryHitVerse,
            showStrongNumbersInAllWords = domain.showStrongNumbersInAllWords,
            showStrongNumberItself = strongNumberShowing.showNumberItself,
            showStrongNumberMorphology = strongNumberShowing.showMorphology,
            showStrongNumberLexeme = strongNumberShowing.showLexeme,
            showStrongNumberTransliteration = strongNumberShowing.showTransliteration,
            showStrongNumberPronunciation = strongNumberShowing.showPronunciation,
            showStrongNumberShortDefinition = strongNumberShowing.showShortDefinition,
        )
    }
}
