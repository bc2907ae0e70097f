package ua.fenvovan.mp.domain.bible.versification

/**
 * Supplies directional alignment rows keyed by profile, pivot id, direction and source coordinate.
 * Only findExact must be implemented; with the other hooks left at their defaults, a whole-verse
 * miss stays unresolved.
 */
interface VersificationAlignmentLookup {
    /**
     * Returns an exact directional alignment hit for the source verse, or null when no
     * row exists for the same `(verse, segment)`.
     *
     * [fromSegment] uses [WHOLE_VERSE_SEGMENT] (0) for whole-verse rows so the
     * lookup serves verse-level addresses uniformly.
     * A positive segment picks a specific source-segment row; when no row
     * exists for that segment, the caller in [VersificationAligner] falls back
     * to [WHOLE_VERSE_SEGMENT] and demotes the match quality to
     * [VersificationAlignmentMatchQuality.PARTIAL] (verse exists in target
     * but the source segment cannot be mapped segment-exact).
     */
    fun findExact(
        profile: String,
        pivotId: String,
        direction: VersificationAlignmentDirection,
        fromBook: Int,
        fromChapter: Int,
        fromVerse: Int,
        fromSegment: Int = WHOLE_VERSE_SEGMENT,
    ): ExactVersificationAlignmentHit?

    /**
     * Optional secondary lookup hook used by [VersificationAligner] when
     * [findExact] misses on a whole-verse source `(fromBook, fromChapter, fromVerse)`.
     * Returns the lowest-segment row at the source verse for the same profile
     * direction — a PARTIAL fallback.
     *
     * Returns null by default — implementations opt in by overriding.
     */
    fun findLowestSegmentInVerse(
        profile: String,
        pivotId: String,
        direction: VersificationAlignmentDirection,
        fromBook: Int,
        fromChapter: Int,
        fromVerse: Int,
    ): ExactVersificationAlignmentHit? = null

    /** Nearest-row lookup within the same book; returns null by default. */
    fun findNearestInBook(
        profile: String,
        pivotId: String,
        direction: VersificationAlignmentDirection,
        fromBook: Int,
        fromChapter: Int,
        fromVerse: Int,
        fromSegment: Int = WHOLE_VERSE_SEGMENT,
    ): ExactVersificationAlignmentHit? = null

    companion object {
        /**
         * Segment value meaning the whole verse. Null segments are looked up as this value, and a
         * row's target segment of this value reads back as null.
         */
        const val WHOLE_VERSE_SEGMENT = 0
    }
}
