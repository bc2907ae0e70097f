/*
 * Holds an immutable snapshot of a commentary window's UI. It records which module and book the
 * window shows and its display mode, along with loading and availability flags, the rendered HTML
 * and its style, find-in-article state and text-to-speech status. Defaults describe a blank window
 * that synchronizes with others and has no speech available.
 */
package ua.fenvovan.mp.feature.commentary.window

import kotlin.ranges.IntRange

import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.feature.modulehtml.FindInHtmlDocumentState
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData

data class CommentaryWindowState(
    val windowId: String = "",
    val moduleAbbreviation: String = "",
    val bookAbbreviation: String = "",
    val showMode: CommentaryShowMode = CommentaryShowMode.CURRENT_VERSE,
    val synchronizeWindow: Boolean = true,
    val loading: Boolean = false,
    val documentHtml: String = "",
    val htmlStyle: String = "",
    val articleCount: Int = 0,
    val moduleAvailable: Boolean = true,
    val findInArticle: FindInHtmlDocumentState = FindInHtmlDocumentState(),
    val ttsAvailable: Boolean = false,
    val ttsSpeaking: Boolean = false,
    val ttsHighlightPlainTextRange: IntRange? = null,
    val ttsLanguagePreference: NoteTtsLanguagePreference = NoteTtsLanguagePreference.Auto,
    val ttsEngineVoiceSubmenu: TtsEngineVoiceSubmenuData = TtsEngineVoiceSubmenuData(),
) {
    /**
     * Derived from documentHtml alone, so a window still reports empty while its HTML is blank or
     * whitespace, even if articleCount is above zero or loading is set.
     */
    val empty: Boolean
        get() = documentHtml.isBlank()
}
