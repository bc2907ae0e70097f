/*
 * Looks up footnote text for a tapped marker within one book. Footnote articles are converted to
 * commentary articles once, at construction. Each query then selects the articles that apply to
 * the given verse and marker in current-verse mode. A single match returns its own text, several
 * are merged into one HTML body, and no match or empty text gives null.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryArticle
import ua.fenvovan.mp.domain.commentary.CommentaryArticleBodyHtml
import ua.fenvovan.mp.domain.commentary.CommentaryArticleSelection
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode

class BibleBookFootnotesIndex internal constructor(
    articles: List<BibleFootnoteArticle>,
    private val bookNumber: Int = 0,
) {
    private val articles: List<CommentaryArticle> =
        articles.mapIndexed { index, article -> article.toCommentaryArticle(bookNumber, index) }

    fun textFor(
        chapterNumber: Int,
        verseNumber: Int,
        markerText: String,
    ): String? {
        // A blank marker returns null without running any selection.
        if (markerText.isBlank()) return null
        return CommentaryArticleSelection.selectApplicable(
            sortedArticlesForBook = articles,
            mode = CommentaryShowMode.CURRENT_VERSE,
            position = BibleReference(bookNumber, chapterNumber, verseNumber),
            tappedFootnoteMarker = markerText,
            isFootnoteModule = true,
        ).let { selected ->
            when (selected.size) {
                0 -> null
                1 -> selected.single().text
                else -> CommentaryArticleBodyHtml.merge(selected, "")?.bodyHtml
            }
        }?.takeIf { it.isNotEmpty() }
    }
}
