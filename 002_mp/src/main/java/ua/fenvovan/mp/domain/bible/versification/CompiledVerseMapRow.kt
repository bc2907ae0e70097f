/*
 * Holds one directed alignment from one address to another, linked to a section row through
 * sectionId, with match quality defaulting to exact.
 */
package ua.fenvovan.mp.domain.bible.versification

data class CompiledVerseMapRow(
    val profile: String,
    val pivotId: String,
    val direction: VersificationAlignmentDirection,
    val from: VersificationAddress,
    val to: VersificationAddress,
    val directionSource: VersificationAlignmentDirectionSource,
    val sectionId: Int,
    val matchQuality: VersificationAlignmentMatchQuality = VersificationAlignmentMatchQuality.EXACT,
) {
    companion object {
        /**
         * An explicit segment 0 and a missing segment both store as 0, so the stored value cannot
         * tell them apart.
         */
        const val WHOLE_VERSE_SEGMENT = 0
        val NO_COUNTERPART = VersificationAddress(0, 0, 0)
    }

    // An address without a segment is stored as the whole-verse segment.
    fun fromSegmentStored(): Int = from.segment ?: WHOLE_VERSE_SEGMENT
    fun toSegmentStored(): Int = to.segment ?: WHOLE_VERSE_SEGMENT
}
