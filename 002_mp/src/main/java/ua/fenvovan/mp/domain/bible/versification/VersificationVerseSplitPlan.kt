/*
 * Describes the ordered parts of one split storage verse; construction throws
 * IllegalArgumentException with fewer than two parts.
 */
package ua.fenvovan.mp.domain.bible.versification

data class VersificationVerseSplitPlan(
    val storageChapter: Int,
    val storageVerse: Int,
    val parts: List<VersificationVerseSplitPart>,
) {

    init {
        require(parts.size >= 2) { "Split plan requires at least two parts" }
    }
}
