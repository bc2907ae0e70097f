/*
 * Defines the closed set of commands a dictionary window can emit: navigation, maximizing, opening
 * topics, references, links and commentary articles, searching, and toggles. Because the interface
 * is sealed, an exhaustive `when` over it must handle every case, so adding a command forces each
 * such `when` to be updated.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.domain.bible.BibleReference

sealed interface DictionaryWindowUiCommand {
    data object RequestNavigateBack : DictionaryWindowUiCommand
    data object RequestNavigateForward : DictionaryWindowUiCommand
    data object RequestMaximize : DictionaryWindowUiCommand
    data class GoToReference(val reference: BibleReference) : DictionaryWindowUiCommand

    data class OpenExternalUrl(val url: String) : DictionaryWindowUiCommand
    data class ShowUnsupportedHyperlink(val message: String) : DictionaryWindowUiCommand
    /**
     * pushHistory defaults to true, so a sender must pass false explicitly to get the other
     * behaviour.
     */
    data class OpenTopic(val topic: String, val pushHistory: Boolean = true) : DictionaryWindowUiCommand
    data class OpenDictionaryTopic(val topic: String) : DictionaryWindowUiCommand
    data class OpenCommentaryArticle(val moduleAbbreviation: String, val reference: BibleReference) : DictionaryWindowUiCommand

    data class OpenDictionariesSearch(val initialQuery: String = "") : DictionaryWindowUiCommand
    data object ToggleFavoriteTopic : DictionaryWindowUiCommand
    data class OpenStrongNumberUsage(val strongTopic: String) : DictionaryWindowUiCommand
    data object ToggleStrongLexiconMode : DictionaryWindowUiCommand
    data object SetPreferredDictionary : DictionaryWindowUiCommand
    data object GoToNextDictionary : DictionaryWindowUiCommand
    /**
     * This is the only command that carries a window identifier.
     */
    data class RequestClose(val windowId: String) : DictionaryWindowUiCommand
}
