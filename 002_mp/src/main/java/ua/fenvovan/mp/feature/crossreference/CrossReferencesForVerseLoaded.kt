package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

/** A fully loaded Cross Reference screen model: the source verse plus its linked verses. */
data class CrossReferencesForVerseLoaded(
    /** Source-verse text as structured runs. */
    val sourceVerseTextSpans: List<BibleVerseListTextSpan>,
    val sourceVerseNumberStart: Int,
    val sourceVerseNumberEnd: Int = 0,
    val items: List<CrossReferencesForVerseItem>,
) {
    /**
     * Plain text rebuilt from [sourceVerseTextSpans] on every read; not a constructor property, so
     * equals ignores it.
     */
    val sourceVerseText: String get() = BibleVerseListTextSpan.plainText(sourceVerseTextSpans)
}
