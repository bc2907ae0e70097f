/*
 * Indexes compiled verse-map rows into two maps once, at construction, and then answers alignment
 * queries by map lookups alone. Each row becomes a hit keyed by profile, pivot, direction, source
 * book, chapter, verse and stored segment, which findExact reads. Rows whose stored source segment
 * is nonzero are also grouped per source verse and sorted by segment, which
 * findLowestSegmentInVerse reads. Neither map changes after construction.
 */
package ua.fenvovan.mp.domain.bible.versification

/**
 * Runtime lookup built from compiled verse-map rows.
 */
class InMemoryVersificationAlignmentLookup(verseMaps: List<CompiledVerseMapRow>) : VersificationAlignmentLookup {
    /**
     * Builds the same lookup from only the verse-map rows of the compiled data.
     */
    constructor(compiled: CompiledVersification) : this(compiled.verseMaps)

    /**
     * Built with associate, so when two rows share a key the later row's hit replaces the earlier
     * one.
     */
    private val byKey: Map<LookupKey, ExactVersificationAlignmentHit> = verseMaps.associate { row ->
        LookupKey(
            profile = row.profile,
            pivotId = row.pivotId,
            direction = row.direction,
            fromBook = row.from.bookNumber,
            fromChapter = row.from.chapter,
            fromVerse = row.from.verse,
            fromSegment = row.fromSegmentStored(),
        ) to ExactVersificationAlignmentHit(
            toBook = row.to.bookNumber,
            toChapter = row.to.chapter,
            toVerse = row.to.verse,
            toSegment = row.toSegmentStored(),
            directionSource = row.directionSource,
            matchQuality = row.matchQuality,
        )
    }

    /** For each direction and verse, the covered segments in ascending order. */
    private val segmentsByVerse: Map<VerseKey, List<Pair<Int, ExactVersificationAlignmentHit>>> =
        verseMaps.mapNotNull { row ->
            val segment = row.fromSegmentStored()
            // Segment 0 rows stay reachable through findExact only, so a verse stored only at
            // segment 0 makes findLowestSegmentInVerse return null.
            if (segment == 0) return@mapNotNull null
            VerseKey(
                profile = row.profile,
                pivotId = row.pivotId,
                direction = row.direction,
                fromBook = row.from.bookNumber,
                fromChapter = row.from.chapter,
                fromVerse = row.from.verse,
            ) to (segment to ExactVersificationAlignmentHit(
                toBook = row.to.bookNumber,
                toChapter = row.to.chapter,
                toVerse = row.to.verse,
                toSegment = row.toSegmentStored(),
                directionSource = row.directionSource,
                matchQuality = row.matchQuality,
            ))
        }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, entries) -> entries.sortedBy { it.first } }

    override fun findExact(
        profile: String,
        pivotId: String,
        direction: VersificationAlignmentDirection,
        fromBook: Int,
        fromChapter: Int,
        fromVerse: Int,
        fromSegment: Int,
    ): ExactVersificationAlignmentHit? =
        byKey[LookupKey(profile, pivotId, direction, fromBook, fromChapter, fromVerse, fromSegment)]

    override fun findLowestSegmentInVerse(
        profile: String,
        pivotId: String,
        direction: VersificationAlignmentDirection,
        fromBook: Int,
        fromChapter: Int,
        fromVerse: Int,
    ): ExactVersificationAlignmentHit? {
        val segments = segmentsByVerse[
            VerseKey(profile, pivotId, direction, fromBook, fromChapter, fromVerse)
        ] ?: return null
        // The first mapped segment wins over a lower unmapped one: segments 1 (UNMAPPED) and 2
        // give segment 2's hit, while all-UNMAPPED segments give segment 1's hit.
        return segments.firstOrNull { it.second.matchQuality != VersificationAlignmentMatchQuality.UNMAPPED }?.second
            ?: segments.firstOrNull()?.second
    }

    /**
     * Data class equality over all seven fields lets it serve as a hash key, so a query must match
     * the segment exactly.
     */
    private data class LookupKey(
        val profile: String,
        val pivotId: String,
        val direction: VersificationAlignmentDirection,
        val fromBook: Int,
        val fromChapter: Int,
        val fromVerse: Int,
        val fromSegment: Int,
    )

    /**
     * Leaves out the segment so every segment of one source verse lands in the same group.
     */
    private data class VerseKey(
        val profile: String,
        val pivotId: String,
        val direction: VersificationAlignmentDirection,
        val fromBook: Int,
        val fromChapter: Int,
        val fromVerse: Int,
    )
}
