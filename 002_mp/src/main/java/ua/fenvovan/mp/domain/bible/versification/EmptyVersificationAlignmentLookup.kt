/*
 * A lookup with no data: every findExact query returns null, whatever its arguments.
 */
package ua.fenvovan.mp.domain.bible.versification

object EmptyVersificationAlignmentLookup : VersificationAlignmentLookup {
    override fun findExact(
        profile: String,
        pivotId: String,
        direction: VersificationAlignmentDirection,
        fromBook: Int,
        fromChapter: Int,
        fromVerse: Int,
        fromSegment: Int,
    ): ExactVersificationAlignmentHit? = null
}
