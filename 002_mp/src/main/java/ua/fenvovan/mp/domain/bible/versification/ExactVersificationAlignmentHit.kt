/*
 * One alignment lookup result: the target book, chapter, verse and segment, where its direction
 * came from, and its match quality.
 */
package ua.fenvovan.mp.domain.bible.versification

data class ExactVersificationAlignmentHit(
    val toBook: Int,
    val toChapter: Int,
    val toVerse: Int,
    val toSegment: Int = 0,
    val directionSource: VersificationAlignmentDirectionSource,
    val matchQuality: VersificationAlignmentMatchQuality = VersificationAlignmentMatchQuality.EXACT,
) {
    /**
     * True only for UNMAPPED quality; every other quality, including the EXACT default, gives
     * false.
     */
    val isUnmapped: Boolean
        get() = matchQuality == VersificationAlignmentMatchQuality.UNMAPPED
}
