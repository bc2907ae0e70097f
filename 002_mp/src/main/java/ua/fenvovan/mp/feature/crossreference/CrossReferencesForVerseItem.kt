package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.crossreference.CrossReference
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

/**
 * One row shown in the Cross Reference screen: the underlying [CrossReference] plus
 * its target reference, display labels and the linked verse text.
 *
 * [verseTextSpans] carries the verse text as structured runs; the plain/HTML
 * strings are derived helpers.
 */
data class CrossReferencesForVerseItem(
    val crossReference: CrossReference,
    val targetReference: BibleReference,
    val targetVerseNumberEnd: Int,
    val bookAbbreviation: String,
    val chapterAndVersesLabel: String,
    val relevanceLabel: String,
    /** The linked verse rendered as structured text runs. */
    val verseTextSpans: List<BibleVerseListTextSpan>,
) {
    /** Plain text built from [verseTextSpans]. */
    val verseText: String get() = BibleVerseListTextSpan.plainText(verseTextSpans)

    /** HTML rendering of [verseTextSpans]. */
    val verseHtmlText: String get() = BibleVerseListTextSpan.htmlText(verseTextSpans)
}
