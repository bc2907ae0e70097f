/*
 * Decides whether a commentary window's favorite toggle may be used: an item already marked
 * favorite always may, and a new one needs non-empty text containing no placeholder.
 */
package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.common.text.htmlToReadablePlainText
import ua.fenvovan.mp.feature.commentary.commentaryForVersePlainTextFromDocument

fun commentaryFavoriteToggleAllowed(
    isAlreadyFavorite: Boolean,
    documentHtml: String,
    nonePlaceholders: Collection<String>,
): Boolean {
    if (isAlreadyFavorite) return true
    // If extracting the verse's commentary gives blank text, the whole document's plain text is
    // checked instead.
    val raw = commentaryForVersePlainTextFromDocument(documentHtml).trim()
        .ifBlank { documentHtml.htmlToReadablePlainText(false).trim() }
    if (raw.isEmpty()) return false
    // Blank placeholders are skipped, since an empty one would match any text.
    return nonePlaceholders.none { placeholder -> placeholder.isNotBlank() && raw.contains(placeholder) }
}
