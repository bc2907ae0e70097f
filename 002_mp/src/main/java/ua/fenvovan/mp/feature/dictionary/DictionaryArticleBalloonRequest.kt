package ua.fenvovan.mp.feature.dictionary

import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicPair
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

data class DictionaryArticleBalloonRequest(
    val moduleAbbreviation: String,
    val topic: String,
    val moduleWindowKind: DictionaryWindowKind,
    val contentScalePercentage: Int,
    val sourceWindowId: String,
    val currentDictionaryAbbreviation: String = "",
    // Preferred dictionary per source language, used to resolve the
    // word-link module from the text language.
    val preferredDictionariesByLanguage: Map<String, String> = emptyMap(),
    val currentLexiconAbbreviation: String = "",
    val bibleModuleAbbreviation: String = "",
    val uiLanguageCode: String = "",
    val anchorWordKey: BibleWordKey? = null,
    val anchorScrollWordLocation: BibleScrollWordLocation? = null,
    val htmlWordAnchor: ModuleHtmlWordActivation? = null,
    // The (word, strong) topic pair; either half may be empty. `topic`
    // mirrors the active side of the pair.
    val wordTopic: String = "",
    val strongTopic: String = "",
    // The article is a bare morphology citation.
    val morphologyOnly: Boolean = false,
) {
    // True when neither the active half of the pair nor `topic` holds
    // anything.
    val activeTopicIsAbsent: Boolean
        get() = when (moduleWindowKind) {
            // Whitespace counts as absent. This is true exactly when topicPairStrong() (or
            // topicPairWord() for DICTIONARY) would be blank.
            DictionaryWindowKind.LEXICON ->
                strongTopic.isBlank() && topic.isBlank()
            DictionaryWindowKind.DICTIONARY ->
                wordTopic.isBlank() && topic.isBlank()
        }

    /**
     * Presented word: an explicit [wordTopic] wins; otherwise a word-side
     * request keeps its own [topic] and a Strong-side one yields "".
     */
    fun topicPairWord(): String =
        when {
            // An explicit wordTopic wins even on the LEXICON side: topic "G26" with wordTopic
            // "love" gives word "love" and strong "G26".
            wordTopic.isNotBlank() -> wordTopic
            moduleWindowKind == DictionaryWindowKind.DICTIONARY -> topic
            else -> ""
        }

    /**
     * Presented Strong code, mirror of [topicPairWord]: an explicit
     * [strongTopic] wins; otherwise a Strong-side request keeps its own
     * [topic].
     */
    fun topicPairStrong(): String =
        when {
            strongTopic.isNotBlank() -> strongTopic
            moduleWindowKind == DictionaryWindowKind.LEXICON -> topic
            else -> ""
        }

    /** Deep-link view of the stored pair; absent face modules collapse to "". */
    fun topicPair(): DictionaryTopicPair {
        // Topics pass through untrimmed, while module abbreviations below are trimmed.
        val word = topicPairWord()
        val strong = topicPairStrong()
        val wordModule: String
        val strongModule: String
        when (moduleWindowKind) {
            DictionaryWindowKind.LEXICON -> {
                // A Strong-led card keeps the dictionary the user had
                // open on the far side.
                wordModule = currentDictionaryAbbreviation.trim()
                // A blank opened module falls back to the current lexicon, so the Strong face
                // module is "" only when both are blank.
                strongModule = moduleAbbreviation.trim()
                    .ifBlank { currentLexiconAbbreviation.trim() }
            }
            DictionaryWindowKind.DICTIONARY -> {
                wordModule = moduleAbbreviation.trim()
                    .ifBlank { currentDictionaryAbbreviation.trim() }
                // This stays "" when no lexicon is current. The Strong face then has no module.
                strongModule = currentLexiconAbbreviation.trim()
            }
        }
        return DictionaryTopicPair(
            wordTopic = word,
            strongTopic = strong,
            wordModuleAbbreviation = wordModule,
            strongModuleAbbreviation = strongModule,
        )
    }

    /**
     * A copy with both pair halves filled from whatever is known.
     */
    fun withEnsuredPair(): DictionaryArticleBalloonRequest {
        // An unknown half stays "": DICTIONARY topic "love" with no strongTopic gives wordTopic
        // "love" and strongTopic "". Calling this again changes nothing.
        val pair = topicPair()
        return copy(wordTopic = pair.wordTopic, strongTopic = pair.strongTopic)
    }

    /**
     * Stable identity for "is this the article the window is on": the window
     * kind, the opened module and the trimmed topics. Request metadata that
     * may differ between renders (scale, languages, word anchor) is ignored.
     */
    fun articleNavigationIdentity(): String =
        listOf(
            moduleWindowKind.name,
            moduleAbbreviation.trim(),
            topic.trim(),
            wordTopic.trim(),
            strongTopic.trim(),
            morphologyOnly.toString(),
        ).joinToString("\u0001")

    /**
     * Face flip: switches to the opposite window kind, opening the pair's
     * module for that side (or the current one when it is blank) on the
     * pair's topic for that side. Both pair halves carry over.
     */
    fun switchedFace(): DictionaryArticleBalloonRequest {
        // The new face's topic can be "": a DICTIONARY request for "love" with no strongTopic
        // flips to LEXICON with topic "", which makes activeTopicIsAbsent true.
        val pair = topicPair()
        // The new module comes from the current abbreviation for that side, so flipping twice can
        // land on a different module than the one first opened.
        return when (moduleWindowKind) {
            DictionaryWindowKind.LEXICON ->
                copy(
                    moduleWindowKind = DictionaryWindowKind.DICTIONARY,
                    moduleAbbreviation = pair.wordModuleAbbreviation
                        .ifBlank { currentDictionaryAbbreviation },
                    topic = pair.wordTopic,
                    wordTopic = pair.wordTopic,
                    strongTopic = pair.strongTopic,
                )
            DictionaryWindowKind.DICTIONARY ->
                copy(
                    moduleWindowKind = DictionaryWindowKind.LEXICON,
                    moduleAbbreviation = pair.strongModuleAbbreviation
                        .ifBlank { currentLexiconAbbreviation },
                    topic = pair.strongTopic,
                    wordTopic = pair.wordTopic,
                    strongTopic = pair.strongTopic,
                )
        }
    }
}
