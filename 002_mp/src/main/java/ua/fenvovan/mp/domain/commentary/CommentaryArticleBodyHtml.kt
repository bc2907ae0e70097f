/*
 * Turns commentary and footnote articles into display HTML and plain-text reference titles. merge
 * walks the articles in order, pairing each body with a linked reference header for commentary
 * modules, or a small position heading inside the body for footnote modules.
 * withBalloonAbbreviationHeader and withoutLeadingReferenceHeader post-process a merged body: both
 * find its leading header with one shared regex, so they only recognise headers shaped like those
 * referenceHeaderHtml emits. formatPositionRangeReference is shared by the plain-text titles and
 * the footnote headings.
 */
package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlCssClassNames

object CommentaryArticleBodyHtml {
    /**
     * Placed between the balloon header table and the remaining body, replacing whatever separator
     * the regex consumed after the original header.
     */
    private const val ReferenceSeparator = "<p/>"

    /**
     * Result of merge: bodyHtml holds every article, while referenceText describes only the first
     * article that produced output.
     */
    data class Merged(
        val bodyHtml: String,
        val referenceText: String,
    )

    /**
     * Joins the articles into one HTML body, repeating the reference header only when it changes;
     * the reference text is taken from the first article.
     */
    fun merge(
        articles: List<CommentaryArticle>,
        bookAbbreviation: String,
        withFootnoteMarkerWhenApplicable: Boolean = true,
    ): Merged? {
        /**
         * An empty list yields null rather than an empty Merged, so callers can tell that there
         * was nothing to show.
         */
        if (articles.isEmpty()) return null
        var combinedReferenceText = ""
        var combinedBody = ""
        var lastReferenceHtml: String? = null
        for (article in articles) {
            val referenceHtml = referenceHeaderHtml(article, bookAbbreviation)
            val referenceText = referencePlainText(article, bookAbbreviation)
            // The first article is detected by an empty body, so an article whose header and text
            // are both empty does not count as first, and the next article replaces its reference
            // text and gets no leading break.
            if (combinedBody.isEmpty()) {
                combinedReferenceText = referenceText
                combinedBody = referenceHtml + articleBodyHtml(article, withFootnoteMarkerWhenApplicable)
                lastReferenceHtml = referenceHtml
            } else {
                combinedBody += ModuleHtmlCssClassNames.breakBetweenArticlesMarkup()
                // Comparing with the last emitted header lets consecutive articles with the same
                // reference share one header; footnote modules always give an empty header, so
                // nothing is added for them.
                if (referenceHtml != lastReferenceHtml) {
                    combinedBody += referenceHtml
                    lastReferenceHtml = referenceHtml
                }
                combinedBody += articleBodyHtml(article, withFootnoteMarkerWhenApplicable)
            }
        }
        return Merged(bodyHtml = combinedBody, referenceText = combinedReferenceText)
    }

    fun withBalloonAbbreviationHeader(
        bodyHtml: String,
        moduleAbbreviation: String,
        foregroundColorCss: String,
    ): String {
        val trimmed = bodyHtml.trimStart()
        // A blank abbreviation or an empty body returns the input untouched, including its leading
        // whitespace.
        if (trimmed.isEmpty() || moduleAbbreviation.isBlank()) return bodyHtml
        val headerMatch = LeadingCommentaryReferenceHeaderRegex.find(trimmed)
        // Without a matching header the left cell stays empty and the whole trimmed body follows
        // the table.
        val referenceHtml = headerMatch?.groupValues?.getOrNull(1).orEmpty()
        val remainingBody = if (headerMatch != null) {
            // range.last + 1 also skips the optional `<p/>` or `<br>` the regex matched after the
            // header paragraph.
            trimmed.substring(headerMatch.range.last + 1)
        } else {
            trimmed
        }

        val headerClassAttr = ModuleHtmlCssClassNames.classAttribute("commentary_header")
        return "<table$headerClassAttr" +
            "width='100%' cellpadding='0' rulers='none'>" +
            "  <tr>" +
            "    <td align='left'>$referenceHtml</td> " +
            "    <td align='right'><b><font color=$foregroundColorCss>${escapeHtml(moduleAbbreviation)}</font></b></td>" +
            "   </tr> " +
            "</table>$ReferenceSeparator$remainingBody"
    }

    /**
     * Removes the leading reference header: a `<p class="commentary_header">…</p>` paragraph
     * optionally followed by `<p/>` or `<br>`.
     */
    fun withoutLeadingReferenceHeader(bodyHtml: String): String {
        val trimmed = bodyHtml.trimStart()
        if (trimmed.isEmpty()) return bodyHtml
        // Only a matched header causes trimming; otherwise the original string, whitespace
        // included, is returned.
        val headerMatch = LeadingCommentaryReferenceHeaderRegex.find(trimmed) ?: return bodyHtml
        return trimmed.substring(headerMatch.range.last + 1).trimStart()
    }

    /**
     * Plain-text reference title (book + range, plus footnote marker for footnote modules).
     */
    fun referencePlainText(article: CommentaryArticle, bookAbbreviation: String): String {
        val positionText = formatPositionRangeReference(
            chapterNumberFrom = article.chapterNumberFrom,
            verseNumberFrom = article.verseNumberFrom,
            chapterNumberTo = article.chapterNumberTo,
            verseNumberTo = article.verseNumberTo,
        )
        // A chapter of 0 or less marks a book-level article, so only the abbreviation is used;
        // e.g. "Gen", chapter 1 verse 1 to chapter 1 verse 3 gives "Gen 1:1-3".
        val reference = if (article.chapterNumberFrom > 0 && positionText.isBlank()) {
            bookAbbreviation
        } else if (article.chapterNumberFrom > 0) {
            "$bookAbbreviation $positionText"
        } else {
            bookAbbreviation
        }
        return if (article.isFootnoteModule && !article.footnoteMarker.isNullOrBlank()) {
            "$reference ${article.footnoteMarker}"
        } else {
            reference
        }
    }

    private fun referenceHeaderHtml(article: CommentaryArticle, bookAbbreviation: String): String {
        // Footnote modules carry no per-article reference header.
        if (article.isFootnoteModule) return ""
        val referenceText = referencePlainText(article, bookAbbreviation)
        // Non-positive chapter or verse values become 1, so the link always names a concrete
        // verse; chapter 0, verse 0 in book 10 gives "B:10 1:1".
        val chapterNumberFromCorrected = article.chapterNumberFrom.takeIf { it > 0 } ?: 1
        val verseNumberFromCorrected = article.verseNumberFrom.takeIf { it > 0 } ?: 1
        val referenceLink = "B:${article.bookNumber} $chapterNumberFromCorrected:$verseNumberFromCorrected"
        val headerClassAttr = ModuleHtmlCssClassNames.classAttribute("commentary_header")
        return "<p$headerClassAttr><b><a$headerClassAttr href='$referenceLink'>$referenceText</a></b></p>"
    }

    private fun articleBodyHtml(
        article: CommentaryArticle,
        withFootnoteMarkerWhenApplicable: Boolean,
    ): String {
        val text = article.text
        // Commentary text is returned unchanged because its reference comes from
        // referenceHeaderHtml instead.
        if (!article.isFootnoteModule) return text
        val headerText = formatPositionRangeReference(
            chapterNumberFrom = article.chapterNumberFrom,
            verseNumberFrom = article.verseNumberFrom,
            chapterNumberTo = article.chapterNumberTo,
            verseNumberTo = article.verseNumberTo,
        )
        val marker = if (withFootnoteMarkerWhenApplicable && !article.footnoteMarker.isNullOrBlank()) {
            " <sup>${article.footnoteMarker}</sup>"
        } else {
            ""
        }
        val headerClassAttr = ModuleHtmlCssClassNames.classAttribute("footnote_header")
        // A table cannot sit inside a paragraph, so the heading paragraph is closed before tabled
        // text; other text shares the heading's paragraph.
        val hasTable = text.contains("<table", ignoreCase = true)
        return if (hasTable) {
            "<p$headerClassAttr><b><small>$headerText$marker</small></b></p> $text"
        } else {
            "<p$headerClassAttr><b><small>$headerText$marker</small></b> $text</p>"
        }
    }

    /**
     * Formats a position range as `c:v-c:v`, or `c:v-v` when both ends are in the same chapter.
     */
    fun formatPositionRangeReference(
        chapterNumberFrom: Int,
        verseNumberFrom: Int,
        chapterNumberTo: Int,
        verseNumberTo: Int,
    ): String {
        val fromPart =
            if (chapterNumberFrom > 0) formatChapterAndVerse(chapterNumberFrom, verseNumberFrom) else ""
        // The end part is dropped when either end value is 0 or the end equals the start; e.g.
        // (3,5,3,9) gives "3:5-9", (3,5,4,2) gives "3:5-4:2", (3,0,3,0) gives "3".
        val toPart: String? = if (chapterNumberTo == 0 || verseNumberTo == 0 ||
            (chapterNumberTo == chapterNumberFrom && verseNumberTo == verseNumberFrom)
        ) {
            null
        } else if (chapterNumberTo != chapterNumberFrom) {
            formatChapterAndVerse(chapterNumberTo, verseNumberTo)
        } else {
            verseNumberTo.toString()
        }
        return if (toPart.isNullOrBlank()) fromPart else "$fromPart-$toPart"
    }

    /**
     * A verse of 0 or less prints the chapter alone.
     */
    private fun formatChapterAndVerse(chapterNumber: Int, verseNumber: Int): String =
        if (verseNumber > 0) "$chapterNumber:$verseNumber" else chapterNumber.toString()

    /**
     * Escapes the five characters significant in HTML text and attributes; applied to the module
     * abbreviation in the balloon header.
     */
    private fun escapeHtml(text: String): String =
        buildString(text.length) {
            for (character in text) {
                when (character) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\'' -> append("&#39;")
                    else -> append(character)
                }
            }
        }

    /**
     * Case-insensitive and dot-all, anchored at the start; the lazy body stops at the first
     * `</p>`. Group 1 is the header paragraph only, while trailing whitespace and one `<p/>` or
     * `<br>` are matched outside it.
     */
    private val LeadingCommentaryReferenceHeaderRegex =
        Regex(
            pattern = """(?is)^(<p\b[^>]*\bclass\s*=\s*['"][^'"]*\bcommentary_header\b[^'"]*['"][^>]*>.*?</p>)\s*(?:<p\s*/>|<br\s*/?>)?""",
        )
}
