/*
 * Builds an in-memory lookup of verse split plans from compiled section rows. Segment rows whose
 * start and end share one chapter and verse are grouped by profile, book, chapter and verse, then
 * ordered by segment and turned into plans. planFor reads these plans by exact key, and EMPTY is
 * an index with no plans.
 */
package ua.fenvovan.mp.domain.bible.versification

/**
 * Runtime-only split plans for one storage verse divided into multiple segment sections.
 */
internal class VersificationSegmentSplitIndex(
    sections: List<CompiledSectionMapRow>,
) {
    /**
     * After groupBy the keys are unique, so toMap drops nothing; a storage verse gets an entry
     * only if it yields a valid plan.
     */
    private val byStorageVerse: Map<StorageVerseKey, VersificationVerseSplitPlan> = sections
        .asSequence()
        .filter { section ->
            section.unitKind == VersificationUnitKind.SEGMENT &&
                section.nativeFrom.segment != null &&
                section.nativeFrom.chapter == section.nativeTo.chapter &&
                section.nativeFrom.verse == section.nativeTo.verse
        }
        .groupBy {
            StorageVerseKey(
                profile = it.profile,
                bookNumber = it.groupBookNumber,
                chapter = it.nativeFrom.chapter,
                verse = it.nativeFrom.verse,
            )
        }
        .mapNotNull { (key, sectionsForVerse) ->
            val parts = sectionsForVerse
                .sortedBy { it.nativeFrom.segment ?: 0 }
                .map { section ->
                    VersificationVerseSplitPart(
                        segment = section.nativeFrom.segment!!,
                        displayChapter = section.pivotFrom.chapter,
                        displayVerse = section.pivotFrom.verse,
                        breakBefore = section.segmentBreak,
                    )
                }
            // A single segment is not a split, and the plan's init check would throw on it, so the
            // verse is skipped instead.
            if (parts.size < 2) {
                return@mapNotNull null
            }
            // Every part after the first needs a break marker; for segments 1, 2 and 3 where
            // segment 3 has no segmentBreak, the whole verse is dropped rather than partly split.
            if (parts.drop(1).any { it.breakBefore == null }) {
                return@mapNotNull null
            }
            key to VersificationVerseSplitPlan(
                storageChapter = key.chapter,
                storageVerse = key.verse,
                parts = parts,
            )
        }
        .toMap()

    /**
     * Returns null for any verse whose sections were filtered out or dropped above.
     */
    fun planFor(
        profile: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): VersificationVerseSplitPlan? =
        byStorageVerse[StorageVerseKey(profile, bookNumber, chapterNumber, verseNumber)]

    val isEmpty: Boolean
        get() = byStorageVerse.isEmpty()

    private data class StorageVerseKey(
        val profile: String,
        val bookNumber: Int,
        val chapter: Int,
        val verse: Int,
    )

    companion object {
        val EMPTY = VersificationSegmentSplitIndex(emptyList())
    }
}
