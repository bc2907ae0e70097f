/*
 * Describes what should happen when a link inside rendered HTML content is followed. Each subclass
 * carries only the data its handler needs, and Unsupported keeps the parsed link info for links
 * that cannot be acted on.
 */
package ua.fenvovan.mp.domain.hyperlink

import ua.fenvovan.mp.domain.bible.BibleReference

sealed class HtmlContentHyperlinkAction {

    data class NavigateBible(
        val reference: BibleReference
    ) : HtmlContentHyperlinkAction()

    data class OpenCommentary(
        val reference: BibleReference,
        val moduleAbbreviation: String? = null
    ) : HtmlContentHyperlinkAction()

    data class OpenDictionary(
        val topic: String
    ) : HtmlContentHyperlinkAction()

    data class OpenStrongNumberUsage(
        val strongNumber: String
    ) : HtmlContentHyperlinkAction()

    data class OpenExternal(
        val url: String
    ) : HtmlContentHyperlinkAction()

    data class Unsupported(
        val info: HtmlContentHyperlinkInfo
    ) : HtmlContentHyperlinkAction()
}
