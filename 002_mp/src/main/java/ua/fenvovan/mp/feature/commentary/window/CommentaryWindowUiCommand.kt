/*
 * Lists, as a closed set of typed values, the actions a commentary window asks its host to carry
 * out, such as navigating, sharing text or changing window settings. Because the interface is
 * sealed, a Kotlin when over it can be exhaustive without an else branch.
 */
package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode

sealed interface CommentaryWindowUiCommand {
    data class GoToReference(val reference: BibleReference) : CommentaryWindowUiCommand
    data class OpenExternalUrl(val url: String) : CommentaryWindowUiCommand
    data class ShowUnsupportedHyperlink(val message: String) : CommentaryWindowUiCommand
    data class OpenCommentaryArticle(
        val moduleAbbreviation: String,
        val reference: BibleReference,
    ) : CommentaryWindowUiCommand

    data class OpenDictionaryTopic(val topic: String) : CommentaryWindowUiCommand
    /**
     * These three variants carry a windowId so the receiver can tell which window the request
     * concerns.
     */
    data class RequestShowModeChange(val windowId: String, val mode: CommentaryShowMode) : CommentaryWindowUiCommand
    data class RequestSynchronizeChange(val windowId: String, val synchronize: Boolean) : CommentaryWindowUiCommand
    data class RequestClose(val windowId: String) : CommentaryWindowUiCommand
    data class ShareText(val text: String, val subject: String) : CommentaryWindowUiCommand
    data class ReportModuleDefect(
        val moduleAbbreviation: String,
        val shortReference: String,
        val text: String,
    ) : CommentaryWindowUiCommand
    /**
     * Commands without data are data objects, so each has one shared instance.
     */
    data object OpenCommentariesForVerse : CommentaryWindowUiCommand
    /**
     * The default lets callers open the search without supplying a query.
     */
    data class OpenCommentariesSearch(val initialQuery: String = "") : CommentaryWindowUiCommand
    data object RequestMaximize : CommentaryWindowUiCommand
    data object ToggleFavorite : CommentaryWindowUiCommand
}
