/*
 * Filters the articles of one book down to those that apply to a reading position, under a show
 * mode, a hyperlink or a tapped footnote marker. `selectApplicable` builds an applicability range,
 * tests each article with a per-mode predicate and keeps matches in input order. For footnote
 * modules it can then narrow the result to a single article that matches the marker.
 */
package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

/**
 * Отбор статей комментария, применимых к текущей позиции, с сохранением порядка входного списка.
 */
object CommentaryArticleSelection {

    fun selectApplicable(
        sortedArticlesForBook: List<CommentaryArticle>,
        mode: CommentaryShowMode,
        position: BibleReference,
        shownFragmentRange: CommentaryArticleApplicabilityRange? = null,
        rangeEndResolver: CommentaryArticleRangeEndResolver = StaticOpenEndedCommentaryRangeEndResolver,
        hyperlink: CommentaryHyperlinkData? = null,
        tappedFootnoteMarker: String? = null,
        isFootnoteModule: Boolean = false
    ): List<CommentaryArticle> {
        // Marker matching applies only to footnote modules, and only when the marker is a
        // non-empty string.
        val normalizedTapped = tappedFootnoteMarker
            ?.takeIf { isFootnoteModule && it.isNotEmpty() }
        // A tapped footnote always overrides the chosen mode with CURRENT_VERSE.
        val effectiveMode =
            if (isFootnoteModule && normalizedTapped != null) {
                CommentaryShowMode.CURRENT_VERSE
            } else {
                mode
            }
        // The range is built for every mode, but the CURRENT_VERSE check does not use it.
        // SHOWN_FRAGMENT falls back to the single verse when no fragment range is given.
        val range =
            when (effectiveMode) {
                CommentaryShowMode.ALL_COVERING_CURRENT_VERSE,
                CommentaryShowMode.CURRENT_VERSE ->
                    CommentaryArticleApplicabilityRange.forVerse(position)
                CommentaryShowMode.SHOWN_FRAGMENT ->
                    shownFragmentRange
                        ?: CommentaryArticleApplicabilityRange.forVerse(position)
                CommentaryShowMode.CURRENT_CHAPTER ->
                    CommentaryArticleApplicabilityRange.forChapter(position.chapterNumber)
            }
        // This relies on `withDefaultVerse` producing a verse number; a null there throws here
        // through `!!`.
        val verseNumber = position.withDefaultVerse().verseNumber!!
        val chapterAndVerseValue = ChapterVerseValue.of(position.chapterNumber, verseNumber)
        val applicable = mutableListOf<CommentaryArticle>()
        for (entity in sortedArticlesForBook) {
            // When a hyperlink is given, the show mode is ignored. An article matches only if its
            // shown-at value equals the position and its preceding value equals the hyperlink's.
            val ok =
                if (hyperlink != null) {
                    chapterAndVerseValue == entity.chapterAndVerseValueToBeShownAt() &&
                        hyperlink.preceding == entity.preceding
                } else {
                    val from = entity.chapterAndVerseValueFrom()
                    val to = entity.chapterAndVerseValueTo(rangeEndResolver)
                    // The overlap is computed for every article, but only the covering, fragment
                    // and chapter checks consult it.
                    val overlapsRange = range.overlapsArticle(from, to)
                    val byMode =
                        when (effectiveMode) {
                            CommentaryShowMode.ALL_COVERING_CURRENT_VERSE,
                            CommentaryShowMode.SHOWN_FRAGMENT ->
                                isApplicableForCoveringOrFragment(
                                    entity,
                                    position.chapterNumber,
                                    range,
                                    from,
                                    overlapsRange
                                )
                            CommentaryShowMode.CURRENT_VERSE ->
                                isApplicableForCurrentVerse(entity, position.chapterNumber, verseNumber, chapterAndVerseValue, from, to)
                            CommentaryShowMode.CURRENT_CHAPTER ->
                                isApplicableForCurrentChapter(entity, position.chapterNumber, overlapsRange)
                        }
                    byMode
                }
            if (ok) applicable.add(entity)
        }
        // A marker made only of whitespace passes the earlier non-empty check, so the mode is
        // still forced to CURRENT_VERSE. This blank check then keeps the whole applicable list
        // instead of filtering by marker.
        if (isFootnoteModule && !normalizedTapped.isNullOrBlank()) {
            return selectForTappedFootnoteMarker(applicable, normalizedTapped)
        }
        return applicable
    }

    /**
     * Picks one article from the list, in input order. The first exact marker match wins, then the
     * first loose match. If neither matches, the list is returned unchanged.
     */
    private fun selectForTappedFootnoteMarker(
        applicable: List<CommentaryArticle>,
        tappedFootnoteMarker: String,
    ): List<CommentaryArticle> {
        val exact =
            applicable.firstOrNull {
                FootnoteMarker.matchesExactly(it.footnoteMarker, tappedFootnoteMarker)
            }
        if (exact != null) {
            return listOf(exact)
        }
        val loose =
            applicable.firstOrNull {
                FootnoteMarker.matchesLoosely(it.footnoteMarker, tappedFootnoteMarker)
            }
        if (loose != null) {
            return listOf(loose)
        }
        return applicable
    }

    private fun isApplicableForCurrentVerse(
        entity: CommentaryArticle,
        chapterNumber: Int,
        verseNumber: Int,
        chapterAndVerseValue: Int,
        from: Int,
        to: Int
    ): Boolean = when {
        // An article starting at chapter 0 and verse 0 attaches to chapter 1 verse 1.
        entity.chapterNumberFrom == 0 && entity.verseNumberFrom == 0 && chapterNumber == 1 && verseNumber == 1 -> true
        // An article with verse 0 in a given chapter attaches to verse 1 of that chapter.
        entity.verseNumberFrom == 0 && entity.chapterNumberFrom == chapterNumber && verseNumber == 1 -> true
        // A footnote article that has a marker matches at any position inside its from–to span.
        entity.isFootnoteModule && !entity.footnoteMarker.isNullOrEmpty() ->
            from <= chapterAndVerseValue && to >= chapterAndVerseValue
        // Otherwise, a preceding article matches only at its start, and any other article only at
        // its end.
        entity.isToBeShownAsPreceding -> from == chapterAndVerseValue
        else -> to == chapterAndVerseValue
    }

    private fun isApplicableForCoveringOrFragment(
        entity: CommentaryArticle,
        chapterNumber: Int,
        range: CommentaryArticleApplicabilityRange,
        from: Int,
        overlapsRange: Boolean
    ): Boolean {
        // The chapter-0 and verse-0 articles are checked by whether chapter 1 verse 1, or verse 1
        // of their chapter, falls inside the range.
        val chapter1Verse1 = ChapterVerseValue.of(1, 1)
        return when {
            entity.chapterNumberFrom == 0 && entity.verseNumberFrom == 0 &&
                chapter1Verse1 >= range.chapterAndVerseFrom && chapter1Verse1 <= range.chapterAndVerseTo -> true
            entity.verseNumberFrom == 0 && entity.chapterNumberFrom == chapterNumber &&
                ChapterVerseValue.of(entity.chapterNumberFrom, 1) in
                range.chapterAndVerseFrom..range.chapterAndVerseTo -> true
            // A preceding article needs its start inside the range, while the others only need to
            // overlap it.
            entity.isToBeShownAsPreceding ->
                from >= range.chapterAndVerseFrom && from <= range.chapterAndVerseTo
            else -> overlapsRange
        }
    }

    /**
     * Articles starting at verse 0 match by chapter alone: chapter 0 matches chapter 1, and any
     * other chapter matches itself.
     */
    private fun isApplicableForCurrentChapter(
        entity: CommentaryArticle,
        chapterNumber: Int,
        overlapsRange: Boolean
    ): Boolean = when {
        entity.chapterNumberFrom == 0 && entity.verseNumberFrom == 0 -> chapterNumber == 1
        entity.verseNumberFrom == 0 -> chapterNumber == entity.chapterNumberFrom
        else -> overlapsRange
    }
}
