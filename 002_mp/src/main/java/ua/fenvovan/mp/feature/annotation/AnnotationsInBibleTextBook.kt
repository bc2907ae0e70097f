package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

/**
 * Per-book table of annotation markers in native Bible text coordinates.
 */
data class AnnotationsInBibleTextBook(
    val items: List<AnnotationInBibleTextItem>,
) {
    val isEmpty: Boolean
        get() = items.isEmpty()

    /**
     * Marker ranges coalesced into sorted, disjoint spans, so [hasMarkerAtNativeVerse] can
     * binary search them even when the original ranges overlap.
     */
    private val markerVerseSpans: List<IntRange> by lazy { mergeMarkerVerseSpans() }

    fun hasMarkerAtNativeVerse(chapterNumber: Int, verseNumber: Int): Boolean {
        // Verse zero or below never matches, and an empty table has no spans to search.
        if (verseNumber <= 0 || markerVerseSpans.isEmpty()) return false
        // The key must use the same encoding as nativeStartValue and nativeEndValue, or these
        // comparisons are meaningless.
        val key = ChapterVerseValue.of(chapterNumber, verseNumber)
        var lo = 0
        var hi = markerVerseSpans.lastIndex
        // Binary search the disjoint span list for a span covering the key.
        while (lo <= hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val span = markerVerseSpans[mid]
            when {
                key < span.first -> hi = mid - 1
                key > span.last -> lo = mid + 1
                else -> return true
            }
        }
        return false
    }

    private fun mergeMarkerVerseSpans(): List<IntRange> {
        if (items.isEmpty()) return emptyList()
        val sorted = items
            .map { it.nativeStartValue..it.nativeEndValue }
            .sortedBy { it.first }
        val merged = ArrayList<IntRange>(sorted.size)
        for (span in sorted) {
            val last = merged.lastOrNull()
            // Only overlapping spans are folded. Adjacent ones, such as 1..3 and 4..5, stay
            // separate, which the search tolerates.
            if (last != null && span.first <= last.last) {
                // A span nested in the last one, such as 2..3 within 1..5, leaves it unchanged.
                if (span.last > last.last) {
                    merged[merged.lastIndex] = last.first..span.last
                }
            } else {
                merged.add(span)
            }
        }
        return merged
    }

    fun itemsCoveringNativeVerse(
        chapterNumber: Int,
        verseNumber: Int,
    ): List<AnnotationInBibleTextItem> =
        items.filter { it.coversNativeVerse(chapterNumber, verseNumber) }

    fun precedingAt(chapterNumber: Int, verseNumber: Int): List<AnnotationInBibleTextItem> =
        items.filter { it.isPrecedingAnchor(chapterNumber, verseNumber) }

    fun followingAt(chapterNumber: Int, verseNumber: Int): List<AnnotationInBibleTextItem> =
        items.filter { it.isFollowingAnchor(chapterNumber, verseNumber) }

    /**
     * Merge items of [incoming] that touch [incomingChapters] into this table.
     *
     * An incoming item touching [alreadyPreparedChapters] is accepted only if it replaces an
     * existing item with the same id. Existing items touching [incomingChapters] or replaced by
     * an accepted item are dropped.
     */
    fun mergingPreparedChapters(
        incoming: AnnotationsInBibleTextBook,
        incomingChapters: Set<Int>,
        alreadyPreparedChapters: Set<Int>,
    ): AnnotationsInBibleTextBook {
        // With no incoming chapters, nothing is accepted or dropped.
        if (incomingChapters.isEmpty()) return this

        val acceptedIncoming = incoming.items.filter { item ->
            if (!item.overlapsNativeChapters(incomingChapters)) {
                return@filter false
            }
            // In already prepared chapters, only same-id replacements get in, so those chapters
            // gain no new items.
            !item.overlapsNativeChapters(alreadyPreparedChapters) ||
                items.any { it.id == item.id }
        }
        val acceptedIds = acceptedIncoming.mapTo(HashSet(acceptedIncoming.size)) { it.id }
        val preserved = items.filter { it.id !in acceptedIds && !it.overlapsNativeChapters(incomingChapters) }
        val merged = preserved + acceptedIncoming
        return if (merged.isEmpty()) {
            // An empty result reuses the shared EMPTY instance.
            EMPTY
        } else {
            // ITEM_ORDER gives a deterministic order whatever the input order, and id breaks ties
            // between equal ranges.
            AnnotationsInBibleTextBook(merged.sortedWith(ITEM_ORDER))
        }
    }

    companion object {
        val EMPTY = AnnotationsInBibleTextBook(emptyList())

        internal val ITEM_ORDER: Comparator<AnnotationInBibleTextItem> =
            compareBy<AnnotationInBibleTextItem> { it.nativeStartChapter }
                .thenBy { it.nativeStartVerse }
                .thenBy { it.nativeEndChapter }
                .thenBy { it.nativeEndVerse }
                .thenBy { it.id }
    }
}
