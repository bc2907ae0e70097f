/*
 * Holds an immutable snapshot of one dictionary window: the module and topic it shows, the article
 * HTML and style, lookup result flags, in-article find state and text-to-speech status. As a data
 * class it is changed by copying with new values. Every field has a default, so a bare instance
 * has no HTML, is not loading and marks the module available.
 */
package ua.fenvovan.mp.feature.dictionary.window

import kotlin.ranges.IntRange
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.feature.modulehtml.FindInHtmlDocumentState
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData

/**
 * State of one dictionary window.
 */
data class DictionaryWindowState(
    val windowId: String = "",
    val windowKind: DictionaryWindowKind = DictionaryWindowKind.DICTIONARY,
    val moduleAbbreviation: String = "",
    val topic: String = "",
    /** Paired Strong's topic; empty when there is none. */
    val pairedStrongTopic: String = "",
    val loading: Boolean = false,
    val documentHtml: String = "",
    val htmlStyle: String = "",
    val moduleAvailable: Boolean = true,
    val topicFound: Boolean = false,
    val defaultTopic: String = "",
    val catalogSearchMiss: Boolean = false,
    val findInArticle: FindInHtmlDocumentState = FindInHtmlDocumentState(),
    val ttsAvailable: Boolean = false,
    val ttsSpeaking: Boolean = false,
    val ttsHighlightPlainTextRange: IntRange? = null,
    val ttsLanguagePreference: NoteTtsLanguagePreference = NoteTtsLanguagePreference.Auto,
    val ttsEngineVoiceSubmenu: TtsEngineVoiceSubmenuData = TtsEngineVoiceSubmenuData(),
) {
    /**
     * A window counts as empty when documentHtml is blank, so whitespace-only HTML is treated as
     * no article, whatever loading or topicFound say.
     */
    val empty: Boolean get() = documentHtml.isBlank()
}
